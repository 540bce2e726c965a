package com.zenlafen.gre.section_user_profile.activities

import android.os.Bundle
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.zenlafen.gre.R

/**
 * Lists the libraries the app uses with their licences.
 */
class ThirdPartyLicenseActivity : AppCompatActivity() {
    private val libraries = listOf("AndroidX", "Material Components for Android", "Volley", "Glide", "RxJava",
            "RxAndroid", "RxKotlin", "RxBinding", "Shimmer for Android", "KeyboardVisibilityEvent")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val textView = TextView(this)
        textView.setPadding(48, 48, 48, 48)
        textView.text = getString(R.string.third_party_licenses) + "\n\n" +
                libraries.joinToString("\n\n") { "$it\nApache License 2.0" }
        setContentView(ScrollView(this).apply { addView(textView) })
    }
}
