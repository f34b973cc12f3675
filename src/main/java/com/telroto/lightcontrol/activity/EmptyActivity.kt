package com.telroto.lightcontrol.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

class EmptyActivity : AppCompatActivity() {

    private var requestCode: Int = 0

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)

        // Every result code closes this screen once the picker returns and lets the callback go;
        // only RESULT_OK reaches it, and none is left after the process was restored.
        if (resultCode == Activity.RESULT_OK) {
            // Assumes an OK reply always carries an Intent; the Uri inside may still be null.
            val imagePath = data!!.data
            openUrl?.open(requestCode, imagePath)
        }
        openUrl = null
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val galleryIntent = Intent(Intent.ACTION_GET_CONTENT)
        galleryIntent.type = "*/*" //You can set your own intent tu pick for what you want.
        galleryIntent.addCategory(Intent.CATEGORY_OPENABLE)
        requestCode = intent.getIntExtra("request", 0)
        if (savedInstanceState == null) {
            startActivityForResult(galleryIntent, requestCode)
        }
    }

    companion object {

        /**
         * One shared callback; each openForResult call replaces the previous one.
         */
        var openUrl: IOpenUrl? = null

        @JvmStatic
        fun openForResult (activity: Activity, requestCode: Int, openUrl: IOpenUrl){
            val intent = Intent(activity, EmptyActivity::class.java)
            intent.putExtra("request",requestCode)
            // Set before starting, since onActivityResult reads it.
            this.openUrl = openUrl
            activity.startActivity(intent)
        }
    }

    interface IOpenUrl{
        fun open(requestCode: Int, uri: Uri?)
    }
}
