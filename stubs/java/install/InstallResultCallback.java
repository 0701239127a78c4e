package install;

/* Stands in for the update plugin's install-result callback (Flutter plugin, not served): a result name and the installer's message. */
public interface InstallResultCallback {
    void onResult(String result, String message);
}
