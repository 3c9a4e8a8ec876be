package com.telrator.idspacelite;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

public class NetworkUtils {

    // Méthode pour vérifier si le téléphone est connecté à Internet
    public static boolean isConnectedToInternet(Context context) {
        // getActiveNetworkInfo is null when there is no default network. isConnected reports a
        // connected network, not that the internet is reachable.
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }
        return false;
    }

    // Méthode pour afficher un Toast si le téléphone est connecté ou non à Internet
    public static void checkInternetAndShowToast(Context context) {
        boolean isConnected = isConnectedToInternet(context);
        if (isConnected) {
            Toast.makeText(context, "Vous êtes connecté à Internet", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, "Pas de connexion Internet", Toast.LENGTH_SHORT).show();
        }
    }

}
