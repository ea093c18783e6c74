/*
 * Drives in-app upgrades as a process-wide singleton. It asks the repository whether a newer build
 * exists, updates a badge flag, shows an upgrade dialog, then downloads, verifies and hands the
 * APK to the system installer. Version checks and downloads run one at a time on a single
 * background thread, and every UI step is posted back to the main thread. Atomic flags keep one
 * prompting check in flight and one dialog on screen, and allow only one automatic check per
 * process. The usual path is checkAndPrompt, then showUpgradeDialog, then startDownloadAndInstall,
 * which runs downloadApk, verifyApk and installApk in that order.
 */
package com.peldero.gxmtv.upgrade;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.peldero.gxmtv.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 应用内升级：进入应用检查、菜单红点状态、下载 APK 并调起安装。
 */
public final class AppUpgradeHelper {
    private static final String TAG = "AppUpgrade";

    /** 升级红点监听。 */
    public interface UpdateBadgeListener {
        void onUpdateAvailabilityChanged(boolean hasUpgrade);
    }

    /**
     * A plain client used only for APK downloads, separate from the signed client the repository
     * uses for the version query.
     */
    private static final OkHttpClient DOWNLOAD_CLIENT = new OkHttpClient();
    private static final AppUpgradeHelper INSTANCE = new AppUpgradeHelper();

    private final AppUpgradeRepository repository = new AppUpgradeRepository();
    /**
     * A single thread, so a download queued behind a check waits for it to finish, and checks,
     * badge refreshes and downloads never overlap.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set while a prompting check is in flight, so repeated calls are dropped. It is reset only on
     * the main thread, once the result or the failure has been handled.
     */
    private final AtomicBoolean checking = new AtomicBoolean(false);
    /**
     * Stops a second upgrade dialog from stacking on the first. The dialog's dismiss listener
     * clears it.
     */
    private final AtomicBoolean dialogShowing = new AtomicBoolean(false);
    private final AtomicBoolean autoCheckedThisProcess = new AtomicBoolean(false);

    /** 最近一次服务端是否存在更高版本（含「暂不升级」后的红点态）。 */
    private volatile boolean updateAvailable;

    /**
     * A single listener slot, so setting a new listener replaces the previous one.
     */
    private UpdateBadgeListener badgeListener;

    private AppUpgradeHelper() {
    }

    public static AppUpgradeHelper getInstance() {
        return INSTANCE;
    }

    public boolean isUpdateAvailable() {
        return updateAvailable;
    }

    /**
     * Delivers the current state at once on the calling thread, so a menu attached after a check
     * still shows the right badge.
     */
    public void setUpdateBadgeListener(UpdateBadgeListener listener) {
        this.badgeListener = listener;
        if (listener != null) {
            listener.onUpdateAvailabilityChanged(updateAvailable);
        }
    }

    /**
     * Notifies only on a real change and posts the callback to the main thread. The listener is
     * read into a local first, so the callback goes to the listener present at the time of the
     * change.
     */
    private void setUpdateAvailable(boolean available) {
        if (this.updateAvailable == available) {
            return;
        }
        updateAvailable = available;
        UpdateBadgeListener listener = badgeListener;
        if (listener != null) {
            mainHandler.post(() -> listener.onUpdateAvailabilityChanged(available));
        }
    }

    /** 进入应用时静默检查一次（每个进程仅一次）。 */
    public void checkOnAppEnter(Activity activity) {
        // compareAndSet lets only the first caller in the process through. Later calls, even from
        // a new activity, return without checking.
        if (!autoCheckedThisProcess.compareAndSet(false, true)) {
            return;
        }
        checkAndPrompt(activity, false, true);
    }

    /** 无弹窗刷新菜单红点。 */
    public void refreshBadge(Context context) {
        if (context == null) {
            return;
        }
        // Runs the check without forcing a popup and ignores its prompt. It does not take the
        // checking flag, so it can queue next to a prompting check. A failure only logs and leaves
        // the badge as it was.
        executor.execute(() -> {
            try {
                AppUpgradeRepository.CheckResult result = repository.check(context, false);
                mainHandler.post(() -> setUpdateAvailable(result.hasNewer));
            } catch (Exception e) {
                Log.e(TAG, "刷新升级红点失败", e);
            }
        });
    }

    public void checkManual(Activity activity) {
        checkAndPrompt(activity, true, false);
    }

    /**
     * forcePopupIfNeed makes the repository prompt even for a version the user postponed.
     * silentWhenLatest suppresses the already-latest and check-failed toasts. checkOnAppEnter
     * passes false and true; checkManual passes true and false.
     */
    public void checkAndPrompt(Activity activity, boolean forcePopupIfNeed, boolean silentWhenLatest) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // A second call while a check is running is ignored, not queued.
        if (!checking.compareAndSet(false, true)) {
            return;
        }
        executor.execute(() -> {
            try {
                AppUpgradeRepository.CheckResult result = repository.check(activity, forcePopupIfNeed);
                mainHandler.post(() -> {
                    // Cleared first, before the exit for a finishing activity below, so a closed
                    // activity cannot leave the flag stuck.
                    checking.set(false);
                    // The badge is updated even when no dialog follows. For example, a postponed
                    // version gives hasNewer true with a null prompt.
                    setUpdateAvailable(result.hasNewer);
                    if (activity.isFinishing()) {
                        return;
                    }
                    AppUpgradeInfo info = result.prompt;
                    // A null prompt covers both the up-to-date case and a postponed version, so
                    // both show the already-latest toast unless the call is silent.
                    if (info == null) {
                        if (!silentWhenLatest) {
                            Toast.makeText(activity, R.string.upgrade_already_latest, Toast.LENGTH_SHORT).show();
                        }
                        return;
                    }
                    showUpgradeDialog(activity, info);
                });
            } catch (Exception e) {
                Log.e(TAG, "检查升级失败", e);
                // On failure the badge state is left unchanged.
                mainHandler.post(() -> {
                    checking.set(false);
                    if (!silentWhenLatest && !activity.isFinishing()) {
                        Toast.makeText(activity, R.string.upgrade_check_failed, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    private void showUpgradeDialog(Activity activity, AppUpgradeInfo info) {
        // If a dialog is already showing, this result is dropped rather than replacing that
        // dialog.
        if (!dialogShowing.compareAndSet(false, true)) {
            return;
        }
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_app_upgrade, null, false);
        TextView titleView = dialogView.findViewById(R.id.upgrade_title);
        TextView contentView = dialogView.findViewById(R.id.upgrade_content);
        Button btnLater = dialogView.findViewById(R.id.upgrade_btn_later);
        Button btnNow = dialogView.findViewById(R.id.upgrade_btn_now);

        titleView.setText(info.getTitle());
        contentView.setText(info.getContent());

        Dialog dialog = new Dialog(activity, R.style.UpgradeDialogTheme);
        dialog.setContentView(dialogView);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // Returning true consumes Back and Escape. With cancelling also disabled, the dialog
        // closes only through its buttons.
        dialog.setOnKeyListener((dlg, keyCode, event) ->
                keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE);
        dialog.setOnDismissListener(dlg -> dialogShowing.set(false));

        // A forced upgrade hides the later button, which leaves install as the only way out.
        if (info.isForce()) {
            btnLater.setVisibility(View.GONE);
        } else {
            btnLater.setVisibility(View.VISIBLE);
            btnLater.setOnClickListener(v -> {
                // Stores this server version code, so automatic checks stop prompting for it until
                // the server offers a different code.
                repository.rememberDismissed(activity, info.getServerVersionCode());
                dialog.dismiss();
            });
        }

        btnNow.setOnClickListener(v -> {
            // Dismissing first also clears dialogShowing through the dismiss listener.
            dialog.dismiss();
            startDownloadAndInstall(activity, info.getDownloadUrl());
        });

        applyDialogWidth(dialog, activity);
        dialog.show();
        // Focus goes to the install button, so a D-pad or keyboard confirm acts on it without any
        // navigation.
        btnNow.requestFocus();
    }

    private void startDownloadAndInstall(Activity activity, String downloadUrl) {
        if (downloadUrl == null || downloadUrl.isEmpty()) {
            Toast.makeText(activity, R.string.upgrade_no_url, Toast.LENGTH_SHORT).show();
            return;
        }
        // From Android O the app needs the per-app unknown-sources permission. Without it the user
        // is sent to that settings page and no download starts, so the upgrade must be triggered
        // again afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !activity.getPackageManager().canRequestPackageInstalls()) {
            Toast.makeText(activity, R.string.upgrade_need_install_permission, Toast.LENGTH_LONG).show();
            try {
                Intent intent = new Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())
                );
                activity.startActivity(intent);
            } catch (Exception e) {
                Log.w(TAG, "无法打开未知来源设置", e);
            }
            return;
        }

        // A non-cancellable progress dialog stays up until the background work posts success or
        // failure. Both paths dismiss it.
        View progressView = LayoutInflater.from(activity)
                .inflate(R.layout.dialog_app_upgrade_progress, null, false);
        Dialog progressDialog = new Dialog(activity, R.style.UpgradeDialogTheme);
        progressDialog.setContentView(progressView);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        applyDialogWidth(progressDialog, activity);
        progressDialog.show();

        // Queued on the same single thread as the checks, so it starts only after any check
        // already running has finished.
        executor.execute(() -> {
            File apkFile = null;
            try {
                apkFile = downloadApk(activity, downloadUrl);
                // Verification runs before the installer is launched. Any exception from the
                // download or the verify step goes to the catch below.
                verifyApk(activity, apkFile);
                File finalFile = apkFile;
                mainHandler.post(() -> {
                    progressDialog.dismiss();
                    if (activity.isFinishing()) {
                        return;
                    }
                    installApk(activity, finalFile);
                });
            } catch (Exception e) {
                Log.e(TAG, "下载/安装失败", e);
                // A failed or rejected package is deleted so it does not stay in the cache.
                if (apkFile != null && apkFile.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    apkFile.delete();
                }
                mainHandler.post(() -> {
                    progressDialog.dismiss();
                    if (!activity.isFinishing()) {
                        Toast.makeText(activity, R.string.upgrade_download_failed, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    private void applyDialogWidth(Dialog dialog, Context context) {
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // The width is 46% of the screen, capped at 480dp, and the height wraps the content. A
        // 1920px screen at density 2 gives min(883, 960) = 883px.
        int targetWidth = Math.min((int) (screenWidth * 0.46f), dp(context, 480));
        window.setLayout(targetWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private static int dp(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Rounds dp times density. For example, 480dp at density 1.5 gives 720px.
        return Math.round(dp * density);
    }

    private File downloadApk(Context context, String downloadUrl) throws IOException {
        // Always writes the same fixed file in the app cache, so each download replaces the
        // previous one.
        File dir = new File(context.getCacheDir(), "apk");
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("无法创建下载目录");
        }
        File apkFile = new File(dir, "gxm-tv-update.apk");
        // If the delete fails, the FileOutputStream below still truncates the file before writing.
        if (apkFile.exists() && !apkFile.delete()) {
            Log.w(TAG, "旧 APK 删除失败，将覆盖写入");
        }

        Request request = new Request.Builder().url(downloadUrl).get().build();
        try (Response response = DOWNLOAD_CLIENT.newCall(request).execute()) {
            // A non-2xx response, or one with no body, fails with the HTTP code in the message.
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("下载失败 HTTP " + response.code());
            }
            try (InputStream in = response.body().byteStream();
                 FileOutputStream out = new FileOutputStream(apkFile)) {
                byte[] buffer = new byte[8192];
                int read;
                // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                while ((read = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, read);
                }
                out.flush();
            }
        }
        return apkFile;
    }

    /** 校验安装包的包名与签名证书与当前应用一致。 */
    @SuppressWarnings("deprecation")
    private static void verifyApk(Context context, File apkFile) throws IOException {
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        String path = apkFile.getAbsolutePath();
        Signature[] archiveSigners;
        Signature[] installedSigners;
        try {
            // From Android P, signers come from GET_SIGNING_CERTIFICATES. Older releases use
            // GET_SIGNATURES.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNING_CERTIFICATES);
                if (archive == null || !packageName.equals(archive.packageName) || archive.signingInfo == null) {
                    throw new IOException("安装包与当前应用不一致");
                }
                // For a single-signer archive the certificate history is used. The history
                // includes earlier certificates in a rotation lineage, so an installed app signed
                // with an older certificate can still match.
                archiveSigners = archive.signingInfo.hasMultipleSigners()
                        ? archive.signingInfo.getApkContentsSigners()
                        : archive.signingInfo.getSigningCertificateHistory();
                PackageInfo installed = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
                installedSigners = installed.signingInfo == null
                        ? null : installed.signingInfo.getApkContentsSigners();
            } else {
                PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
                if (archive == null || !packageName.equals(archive.packageName)) {
                    throw new IOException("安装包与当前应用不一致");
                }
                archiveSigners = archive.signatures;
                installedSigners = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IOException("无法读取当前应用签名", e);
        }
        // Empty or unreadable signer lists are rejected rather than treated as a match.
        if (archiveSigners == null || archiveSigners.length == 0
                || installedSigners == null || installedSigners.length == 0) {
            throw new IOException("安装包签名无法读取");
        }
        Set<Signature> archiveSet = new HashSet<>(Arrays.asList(archiveSigners));
        // Every installed signer must appear among the archive's signers, and Signature equality
        // compares certificate bytes. Extra signers in the archive are allowed.
        if (!archiveSet.containsAll(Arrays.asList(installedSigners))) {
            throw new IOException("安装包签名与当前应用不一致");
        }
    }

    private void installApk(Context context, File apkFile) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK is added because the context passed in is not required to be an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Uri apkUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // From Android N a FileProvider content URI is used instead of a file URI. If no
                // provider matches the authority or path, getUriForFile throws, and the catch
                // shows the install-failed toast.
                apkUri = FileProvider.getUriForFile(
                        context,
                        context.getPackageName() + ".fileprovider",
                        apkFile
                );
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                // The installer reads the file itself, so it and its folder must be open to it.
                apkFile.getParentFile().setExecutable(true, false);
                apkFile.setReadable(true, false);
                apkUri = Uri.fromFile(apkFile);
            }

            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            context.startActivity(intent);
            // This toast confirms only that the installer was launched, not that the installation
            // finished.
            Toast.makeText(context, R.string.upgrade_install_started, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e(TAG, "调起安装失败", e);
            Toast.makeText(context, R.string.upgrade_install_failed, Toast.LENGTH_SHORT).show();
        }
    }

    public void shutdown() {
    }
}
