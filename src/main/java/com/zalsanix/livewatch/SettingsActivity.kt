/*
 * Edits a name and room kept in the "livewatch_prefs" preferences. onCreate fills both fields from
 * last_name and last_room, and the save button trims them, writes them back, shows a toast and
 * closes the screen.
 */
package com.zalsanix.livewatch

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class SettingsActivity : AppCompatActivity() {
    private lateinit var edtName: EditText
    private lateinit var edtRoom: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        edtName = findViewById(R.id.edtName)
        edtRoom = findViewById(R.id.edtRoom)
        // Missing keys default to "", so the fields start empty on first use.
        val sp = getSharedPreferences("livewatch_prefs", MODE_PRIVATE)
        edtName.setText(sp.getString("last_name", "") ?: "")
        edtRoom.setText(sp.getString("last_room", "") ?: "")
        findViewById<Button>(R.id.btnSave).setOnClickListener { save() }
    }

    private fun save() {
        val name = edtName.text.toString().trim()
        val room = edtRoom.text.toString().trim()
        // Values are already trimmed, so whitespace-only input is stored as "". apply() writes in
        // the background, and finish() does not wait for it.
        getSharedPreferences("livewatch_prefs", MODE_PRIVATE).edit()
            .putString("last_name", name)
            .putString("last_room", room)
            .apply()
        Toast.makeText(this, getString(R.string.saved), Toast.LENGTH_SHORT).show()
        finish()
    }
}
