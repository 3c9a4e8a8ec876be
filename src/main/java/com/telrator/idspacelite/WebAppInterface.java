package com.telrator.idspacelite;

import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

public class WebAppInterface {
    Context mContext;

    /** Instantiate the interface and set the context. */
    WebAppInterface(Context c) {
        mContext = c;
    }

    /** Share a link through the system chooser. */
    @JavascriptInterface
    public void partagerLien(String title, String message, String lien) {
        // Créer une intent pour le partage
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, message + " " + lien);
        sendIntent.setType("text/plain");

        Intent shareIntent = Intent.createChooser(sendIntent, title);
        mContext.startActivity(shareIntent);
    }


    @JavascriptInterface
    public void succesPub() {
        Toast.makeText(mContext, "Post Publier", Toast.LENGTH_SHORT).show();
    }
}
