/*
 * Hosts the main WebView screen: it restores the page state handed in by the launching intent,
 * routes each navigation by scheme and host, and swaps between the page and a loading or error
 * overlay. Links on a few https hosts stay in this WebView, other http(s) links open in
 * OrtherUrlActivity, and other schemes go to external apps. onNewIntent applies the same routing
 * to incoming links, except that a query parameter r is handed to page JavaScript instead. The
 * WebChromeClient and onActivityResult share filePathCallback to answer file uploads, and ERROR_
 * ties the error callbacks to onPageFinished.
 */
package com.telrator.idspacelite;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Stack;
import java.util.UUID;

import org.json.JSONObject;

public class Nav extends AppCompatActivity {



    /**
     * Callback of the file chooser the WebView is waiting on. onShowFileChooser sets it and
     * onActivityResult answers and clears it, so it is non-null only while a chooser is open.
     */
    private ValueCallback<Uri[]> filePathCallback;
    private final static int FILE_CHOOSER_REQUEST_CODE = 1;
    private WebView webView;
    private Bundle webViewBundle;
    /**
     * Overlay holding the progress bar, status text and retry button, shown in place of the
     * WebView while a page loads or after an error.
     */
    public ConstraintLayout load ;
    private ConstraintLayout mainLayout;
    private App app;

    private Stack<String> urlStack = new Stack<>();
    /**
     * Starts as the empty literal, which onPageFinished treats as no extra link to load.
     */
    public String ext_link = "";
    /**
     * 1 only after a main-frame network or HTTP error. While set, onPageFinished leaves the error
     * overlay in place of the page. Cleared by restart() and by each new http(s) navigation.
     */
    public int ERROR_ = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nav);
        webView = findViewById(R.id.webv);
        load = findViewById(R.id.reloader);
        mainLayout = findViewById(R.id.main);

        // Built before start() so the download listener and onRequestPermissionsResult have it,
        // because start() may finish the activity right away.
        app = new App(this,this) ;

        start();

    }



    /**
     * Resets the overlay to its loading look. Clearing ERROR_ lets the next onPageFinished reveal
     * the page, and the retry button is hidden again.
     */
    public void restart() {
        ERROR_ = 0 ;
        load.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        Button btn =  findViewById(R.id.button);
        btn.setVisibility(View.GONE);
        TextView textv =  findViewById(R.id.textView3);
        textv.setVisibility(View.VISIBLE);
        ProgressBar pb =  findViewById(R.id.progressBar2);
        pb.setVisibility(View.VISIBLE);
        TextView title =  findViewById(R.id.textView2);
        title.setText("Connexion");
    }

    /**
     * Turns the overlay into the error screen. Its button reloads the page and calls restart(),
     * which clears ERROR_ so the reloaded page is shown once it finishes.
     */
    public void runError() {
        load.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        Button btn =  findViewById(R.id.button);
        btn.setVisibility(View.VISIBLE);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.reload();
                restart();
            }
        });

        TextView textv =  findViewById(R.id.textView3);
        textv.setVisibility(View.GONE);
        ProgressBar pb =  findViewById(R.id.progressBar2);
        pb.setVisibility(View.GONE);
        TextView title =  findViewById(R.id.textView2);
        title.setText("Erreur");
    }

    public void start() {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setGeolocationEnabled(true);
        // Cached copies are used whenever present, even expired ones; the network is used only
        // when nothing is cached.
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // Pages in this WebView can call the @JavascriptInterface methods of WebAppInterface
        // through the JavaScript object AndroidInterface.
        webView.addJavascriptInterface(new WebAppInterface(this), "AndroidInterface");
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Without write permission the download is not queued; after the permission flow
                // the user has to start it again.
                if (ContextCompat.checkSelfPermission(Nav.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    downloadFile(url, mimetype);
                } else {
                    app.checkPermissions();
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Every page start, a reload included, hides the WebView behind the overlay until
                // onPageFinished.
                load.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
                super.onPageStarted(view, url, favicon);

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // After a main-frame error ERROR_ is 1, so the error overlay stays up even though
                // the failed load still reports finished.
                if (ERROR_ == 0) {
                    load.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                }
                if (ext_link!="") {

                    webView.loadUrl(ext_link);
                }
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only failures of the page itself switch to the error screen; a failing image or
                // script inside a page is ignored.
                if (request.isForMainFrame()) {
                    runError();
                    ERROR_ = 1;

                    Toast.makeText(Nav.this, "Erreur de connexion", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                if (request.isForMainFrame()) {
                    runError();
                    ERROR_ = 1;
                    // The toast shows the real status code, e.g. 404 or 500.
                    Toast.makeText(Nav.this, "Erreur 505: " + errorResponse.getStatusCode(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The error screen appears only when the certificate error belongs to the URL the
                // WebView currently shows; for any other resource the load is cancelled.
                String currentUrl = view.getUrl();
                String errorUrl = error.getUrl();

                if (currentUrl != null && currentUrl.equals(errorUrl)) {
                    runError();
                    Toast.makeText(Nav.this, "Erreur 3342: ", Toast.LENGTH_SHORT).show();
                } else {
                    // Ne pas charger une ressource dont le certificat est invalide
                    handler.cancel();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();

                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    // URL with a different scheme (e.g., tel:, mailto:, sms:), open it in external apps
                    Intent externalIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(externalIntent);
                    } catch (ActivityNotFoundException e) {
                        // No installed app opens this scheme, so the link does nothing.
                    }
                    return true;
                } else {
                    // Handle internal logic based on URL
                    ERROR_ = 0;
                    if (hasHost(url, "space.telrator.com", "connect.telrator.com", "www.connect.telrator.com")) {
                        if (url.startsWith("https://space.telrator.com/@") || url.startsWith("https://space.telrator.com//@")) {
                            // Open a specific URL in another activity
                            Intent intent = new Intent(Nav.this, OrtherUrlActivity.class);
                            intent.putExtra("url", url);
                            startActivity(intent);
                            Nav.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            return true;
                        } else if (hasHost(url, "connect.telrator.com", "www.connect.telrator.com")) {
                            // Matches "space.telrator.com" anywhere in the connect URL, including
                            // its query string. Such a link stays in this WebView; any other
                            // connect URL goes to OrtherUrlActivity.
                            if (url.contains("space.telrator.com")) {
                                // Load the internal space.telrator.com URL in the current WebView
                                view.loadUrl(url);
                                return false;
                            } else {
                                // Open the connect URL in another activity
                                Intent intent = new Intent(Nav.this, OrtherUrlActivity.class);
                                intent.putExtra("url", url);
                                startActivity(intent);
                                Nav.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                return true;
                            }
                        } else {
                            // Default behavior: let the WebView load the URL
                            view.loadUrl(url);
                            return false;
                        }
                    } else {
                        // If the URL is not an internal URL, open it in another activity
                        Intent intent = new Intent(Nav.this, OrtherUrlActivity.class);
                        intent.putExtra("url", url);
                        startActivity(intent);
                        // Unlike the other OrtherUrlActivity launches, this one sets no fade
                        // transition.
                        return true;
                    }
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {


            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Only one chooser can be pending. An older callback still open is answered with
                // null before the new one replaces it.
                if (Nav.this.filePathCallback != null) {
                    Nav.this.filePathCallback.onReceiveValue(null);
                }

                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*"); // Accepter tous les types de fichiers
                Nav.this.filePathCallback = filePathCallback;
                startActivityForResult(Intent.createChooser(intent, "Sélectionner un fichier"), FILE_CHOOSER_REQUEST_CODE);
                // Returning true tells the WebView that this activity will answer
                // filePathCallback.
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Grants location to every requesting origin. False means the grant is not
                // remembered, so each later request asks again and is granted again.
                callback.invoke(origin, true, false);
            }
            });

        Intent intent = getIntent();
        // Nav depends on a WebView state bundle under webViewState in its launching intent.
        // Without one it hands over to MainActivity and closes, and nothing loads here.
        Bundle bundle = intent.getBundleExtra("webViewState");
        if (bundle != null) {
            webView.restoreState(bundle);
        } else {
            // Rediriger l'utilisateur vers la page d'accueil si aucun état n'est à restaurer
            Intent mainIntent = new Intent(this, MainActivity.class);
            startActivity(mainIntent);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) { // Vérifie s'il y a une page précédente dans l'historique de WebView
            // Going back always shows the WebView, even if the overlay was up.
            load.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);

            String currentUrl = webView.getUrl();
            if (currentUrl.startsWith("https://space.telrator.com") || currentUrl.startsWith("https://www.space.telrator.com")) {
                // On space pages whose URL contains all three words serie, timbre and directive,
                // Back asks to quit instead of leaving the page; e.g. a path
                // /serie/timbre?directive=1 triggers it.
                if (currentUrl.contains("serie") && currentUrl.contains("timbre") && currentUrl.contains("directive")) {
                    getBackDialog();
                } else {
                    webView.goBack(); // Retourne à la page précédente dans l'historique de WebView
                }
            } else {
                webView.goBack(); // Retourne à la page précédente si l'URL actuelle n'est pas idSpace
            }
        } else {
            // With no history left, Back asks before closing the activity.
            getBackDialog();
        }
    }

    /**
     * Quit confirmation: Oui finishes this activity and Non only closes the dialog.
     */
    private void getBackDialog(){
        new AlertDialog.Builder(this)
                .setTitle("Quitter SpaceId")
                .setMessage("Voulez-vous quittez ?")
                .setPositiveButton("Oui", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNegativeButton("Non", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss(); // Ferme la boîte de dialogue sans quitter l'application
                    }
                })
                .show();
    }

    private void onDoubleClick() {
        finish(); // Quitte l'application
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the file chooser result is handled. The callback must be answered once, so each
        // branch below ends by clearing it.
        if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
            if (filePathCallback != null) {
                if (resultCode == RESULT_OK && data != null) {
                    try {
                        Uri uri = data.getData();
                        String mimeType = getContentResolver().getType(uri);

                        // Vérifiez si le fichier sélectionné est une image
                        if (mimeType != null && mimeType.startsWith("image/")) {
                            // An image is decoded in full, re-encoded as JPEG at quality 50 and
                            // written to a new temp file in the cache directory. The page receives
                            // that file's Uri, not the picked one.
                            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);

                            // Compresser l'image avec une qualité de 50%
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos); // Qualité réduite à 50%
                            byte[] compressedImageData = bos.toByteArray();

                            // Créer un fichier temporaire pour l'image compressée
                            File compressedImageFile = File.createTempFile("compressed_image", ".jpg", getCacheDir());
                            try (FileOutputStream fos = new FileOutputStream(compressedImageFile)) {
                                fos.write(compressedImageData);
                                fos.flush();
                            }

                            // Obtenir l'Uri du fichier image compressé
                            Uri compressedUri = Uri.fromFile(compressedImageFile);

                            // Passer l'Uri du fichier image compressé au WebView
                            filePathCallback.onReceiveValue(new Uri[]{compressedUri});
                            filePathCallback = null;

                            // Afficher la taille du fichier compressé
                            long fileSizeInKB = compressedImageFile.length() / 1024; // Taille en Ko
                            Toast.makeText(this, "Taille de l'image compressée: " + fileSizeInKB + " Ko", Toast.LENGTH_SHORT).show();
                        } else {
                            // Si ce n'est pas une image, passez l'Uri directement
                            filePathCallback.onReceiveValue(new Uri[]{uri});
                            filePathCallback = null;
                            Log.d("ss", "222");
                        }
                    } catch (IOException e) {
                        // A failed read or write still answers the callback with null so the page
                        // is not left waiting.
                        Log.d("ss", e.toString());
                        filePathCallback.onReceiveValue(null);
                        filePathCallback = null;
                    }
                } else {
                    // A cancelled or empty result answers null, which the WebView treats as no
                    // file chosen.
                    filePathCallback.onReceiveValue(null);
                    filePathCallback = null;
                }
                // super is reached only for the file chooser request with a pending callback.
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }



    // Méthode pour copier le contenu d'un Uri vers un fichier temporaire
    private File copyUriToFile(Uri uri) throws IOException {
        // Streams the content in 1024-byte chunks into a new cache temp file named video…mp4; the
        // loop stops when read returns 0 or -1.
        InputStream inputStream = getContentResolver().openInputStream(uri);
        File tempFile = File.createTempFile("video", ".mp4", getCacheDir());
        OutputStream outputStream = new FileOutputStream(tempFile);

        byte[] buffer = new byte[1024];
        int length;
        while ((length = inputStream.read(buffer)) > 0) {
            outputStream.write(buffer, 0, length);
        }

        outputStream.close();
        inputStream.close();

        return tempFile;
    }



    private void downloadFile(String url, String mimeType) {
        String folderPath;
        String folderName;

        // The folder is chosen by MIME prefix: image/png goes to Pictures/idspace/media,
        // application/pdf to Documents/idspace/doc, and text/plain to Downloads/idspace/other.
        if (mimeType.startsWith("image/")) {
            folderPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
            folderName = "idspace/media";
        } else if (mimeType.startsWith("application/pdf") || mimeType.startsWith("application/msword")) {
            folderPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();
            folderName = "idspace/doc";
        } else {
            folderPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
            folderName = "idspace/other";
        }

        File folder = new File(folderPath, folderName);

        // Créer le répertoire s'il n'existe pas
        if (!folder.exists()) {
            // If the folders cannot be created, nothing is queued.
            boolean wasDirectoryCreated = folder.mkdirs();
            if (!wasDirectoryCreated) {
                Toast.makeText(this, "Erreur lors de la création du dossier idspace", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // The random UUID name keeps repeated downloads of the same URL from overwriting each
        // other. The extension comes from the last path segment of the URL, or is empty.
        String fileName = UUID.randomUUID().toString() + getFileExtension(url);

        // DownloadManager fetches the URL itself in the background and shows a notification while
        // running and once complete.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDestinationUri(Uri.fromFile(new File(folder, fileName)));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        downloadManager.enqueue(request);

        // The toast appears as soon as the request is queued, before any bytes arrive.
        Toast.makeText(this, "Téléchargement commencé dans " + folder.getAbsolutePath() + "/" + fileName, Toast.LENGTH_SHORT).show();
    }

    private String getFileExtension(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        return extension.isEmpty() ? "" : "." + extension;
    }

    private static boolean hasHost(String url, String... hosts) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null) {
            return false;
        }
        for (String h : hosts) {
            if (h.equalsIgnoreCase(host)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Replaces the stored intent so later getIntent() calls see this link rather than the one
        // that launched the activity.
        setIntent(intent);

        String data = intent.getDataString();
        if (data != null) {
            JSONObject result = getQueryParamsAsJson(data);
            Log.d("Lien reçu", result.toString());

            try {

                // For example, a link ending in ?r=42 gives {"r":"42"} and runs
                // open_post_load("42") in the current page instead of navigating.
                if (result.has("r")) {

                    // Paramètre passé comme littéral de chaîne échappé
                    String js = "open_post_load(" + JSONObject.quote(result.getString("r")) + ")";

                    webView.evaluateJavascript(js, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            return;
                        }
                    });

                } else {
                    // Other links follow the same routing as shouldOverrideUrlLoading, except that
                    // internal pages are loaded here directly. Data with any other scheme is
                    // ignored.
                    if (data.startsWith("http://") || data.startsWith("https://")) {
                        ERROR_ = 0;
                        if (hasHost(data, "space.telrator.com", "connect.telrator.com", "www.connect.telrator.com")) {
                            // idSpace part
                            if (data.startsWith("https://space.telrator.com/@") || data.startsWith("https://space.telrator.com//@")) {
                                // open another activity
                                Intent urlIntent = new Intent(Nav.this, OrtherUrlActivity.class);
                                urlIntent.putExtra("url", data);
                                startActivity(urlIntent);
                                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

                            } else if (hasHost(data, "connect.telrator.com", "www.connect.telrator.com")) {
                                if (data.contains("space.telrator.com")) {
                                    webView.loadUrl(data);
                                } else {
                                    Intent urlIntent = new Intent(Nav.this, OrtherUrlActivity.class);
                                    urlIntent.putExtra("url", data);
                                    startActivity(urlIntent);
                                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                }
                            } else {
                                webView.loadUrl(data);
                            }
                        } else {
                            // open in another activity
                            Intent urlIntent = new Intent(Nav.this, OrtherUrlActivity.class);
                            urlIntent.putExtra("url", data);
                            startActivity(urlIntent);
                        }
                    }

                }
            } catch (Exception e) {
                // Any failure is only logged, and the intent then has no further effect.
                Log.d("Lien reçu", e.toString());
                return;
            }
        }
    }

    /**
     * Takes only the text between the first ? and any next ?, splits it on &, and splits each pair
     * on its first =; values stay URL-encoded. For example, x?r=1&r=2&k gives {"r":"2","k":""}. A
     * URL ending in ? yields an empty object, because split drops the trailing empty piece and the
     * index error is caught.
     */
    public static JSONObject getQueryParamsAsJson(String url) {
        JSONObject json = new JSONObject();
        try {
            // Extraire les paramètres après '?'
            String queryString = url.contains("?") ? url.split("\\?")[1] : "";

            if (!queryString.isEmpty()) {
                String[] params = queryString.split("&");
                for (String param : params) {
                    String[] keyValue = param.split("=", 2);
                    if (keyValue.length > 0) {
                        String key = keyValue[0];
                        String value = keyValue.length > 1 ? keyValue[1] : "";
                        json.put(key, value);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 100 is the only one handled, and app.permiss() runs whether or not the
        // permission was granted.
        if (requestCode == 100) {
            // Vérifiez si la permission a été accordée
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // La permission a été accordée, créez les dossiers nécessaires
                Toast.makeText(this, "Autorisation accordée", Toast.LENGTH_SHORT).show();
                app.createIdSpaceFolders();

            } else {
                // La permission a été refusée, montrez un message à l'utilisateur
                Toast.makeText(this, "Autorisation refusée", Toast.LENGTH_SHORT).show();

            }
            app.permiss();
        }
    }

}
