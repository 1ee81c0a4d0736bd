package com.zalsanix.livewatch
