package com.telrator.idspacelite;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Permissions and folders for Nav. Answers to request 100 come back to
 * Nav.onRequestPermissionsResult.
 */
public class App {

    private Context context;
    private Activity activity;

    public App(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    // Demande l'accès au stockage, nécessaire aux téléchargements
    public void checkPermissions() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
        }
    }

    // Crée les dossiers où Nav.downloadFile range les téléchargements
    public void createIdSpaceFolders() {
        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "idspace/media").mkdirs();
        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "idspace/doc").mkdirs();
        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "idspace/other").mkdirs();
    }

    // Demande la caméra puis la localisation, celles qui ne sont pas encore accordées
    public void permiss() {
        List<String> missing = new ArrayList<>();
        for (String permission : new String[]{Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION}) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            // Code 1: Nav acts on code 100 only, so these answers go unread
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), 1);
        }
    }
}
