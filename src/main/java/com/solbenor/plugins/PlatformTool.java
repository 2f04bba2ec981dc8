/*
 * Connects Unity script calls to Android services through one lazily created shared instance,
 * whose methods Unity calls by name. Most methods forward to the account SDK, PermissionHelper,
 * LauncherIconSwitcher, CutoutHelper or GameActivity, and they reach the Activity through
 * GameActivity.activity(). Results go back to Unity either as return values or later through
 * UnityPlayer.UnitySendMessage to the GameObject named PlatformTool, with a callback method name
 * as the message. Mutable state lives in public fields: the battery receiver, the review manager,
 * the screenshot listener, the obb flag and the deep-link Uri. SetFromURLData fills the deep-link
 * Uri; GetUrlParam, HaveUrlParams and ClearUrlParam read or clear it.
 */
package com.solbenor.plugins;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.bridge.AccountSdk;
import app.bridge.AuthBridge;
import app.display.DisplayInfo;
import app.platform.AppRestarter;
import app.platform.LauncherIconSwitcher;
import app.platform.PermissionHelper;

import com.lorvanor.sdk.OS;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.unity3d.player.UnityPlayer;
import com.solbenor.plugins.ui.GameActivity;
import com.solbenor.unity_android_plugin.R;

import formatter.CallbackFormatter;

import notch.CutoutHelper;
import notch.CutoutInsets;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class PlatformTool {
	public static PlatformTool instance;
	/**
	 * Builds the instance on the first call and returns that same object afterwards; the instance
	 * field is public, so other code can also assign it.
	 */
	public static PlatformTool getInstance(){
		if(instance == null){
			instance = new PlatformTool();
		}
		return instance;
	}

	/**
	 * Holds the currently registered receiver, so regBatteryReceiver can unregister it before
	 * registering another; it is null while none is registered.
	 */
	public BatteryReciver batteryReceiver;

	/**
	 * Every Activity-dependent call in this class goes through here or through
	 * GameActivity.activity() directly, so those calls need that activity to be non-null.
	 */
	public final Activity getActivity(){
		return GameActivity.activity();
	}

	/**
	 * Delegates to AppRestarter; the overload below forwards the delay unchanged to
	 * restartWithDelay.
	 */
	public void AppRestart() {
		AppRestarter.getInstance("").restart();
	}

	public void AppRestart(int delay) {
		AppRestarter.getInstance("").restartWithDelay(delay);
	}

	/**
	 * Passes both the candidate names and the chosen name to LauncherIconSwitcher and returns its
	 * result unchanged, after logging the chosen name.
	 */
	public boolean ChangeLauncher(String[] launcherNames, String launcherName) {
		Log.i("Unity", String.format("Platform ChangeLauncher -> launcherName: %s", launcherName));
		return LauncherIconSwitcher.getInstance().changeLauncher(launcherNames, launcherName);
	}

	public String GetCurrentLauncher(String[] launcherNames) {
		Log.i("Unity", String.format("Platform GetCurrentLauncher！！！"));
		return LauncherIconSwitcher.getInstance().getCurrentLauncher(launcherNames);
	}

	public void CheckGooglePermissions() {
	}

	/**
	 * Sends a fixed "1" to Unity's NotifyIsCutScreen without inspecting the display;
	 * GetPhoneCutoutRect is where real cutout data comes from.
	 */
	public void CheckIsCutScreen() {
		UnityPlayer.UnitySendMessage("PlatformTool", "NotifyIsCutScreen", String.valueOf(1));
	}

	/**
	 * 退出游戏
	 */
	public void GC_ExitGame() {
		// The activity is finished first, then the process is killed; System.exit only runs if
		// killProcess has not already ended the process.
		GameActivity.activity().finish();
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}

	public void GC_InitSDK(String gameInfo) {
		// Uses the OS.ANDROID constant; the variant below sends the same game info with the
		// alternate OS constant.
		AccountSdk.getInstance().initSdk(getActivity(), gameInfo, OS.ANDROID);
	}

	public void GC_InitSDK_MyCard(String gameInfo) {
		AccountSdk.getInstance().initSdk(getActivity(), gameInfo, OS.MYCARD);
	}

	public void GC_InitPayment(String channelCode) {
		// The last argument is fixed to false here, while the alternate variant below passes a
		// payment URL in place of the channel code and forwards the caller's flag.
		AccountSdk.getInstance().initPayment(getActivity(), channelCode, OS.ANDROID, false);
	}

	public void GC_InitPayment_MyCard(String paymentURL, boolean isMyCard) {
		AccountSdk.getInstance().initPayment(getActivity(), paymentURL, OS.MYCARD, isMyCard);
	}

	public void GC_RefreshToken() {
		AccountSdk.getInstance().refreshToken();
	}

	public void GC_AutoLogin() {
		AccountSdk.getInstance().autoLogin();
	}

	public void GC_Logout() {
		AccountSdk.getInstance().logout();
	}

	public String GC_GetSDKDeviceUUID() {
		return AccountSdk.getInstance().getDeviceUuid();
	}

	public void GC_GoogleLogin() {
		AccountSdk.getInstance().googleLogin(getActivity());
	}

	public void GC_UnBindAuthEmail() {
		AccountSdk.getInstance().unbindAuthEmail();
	}

	public void GC_UnBindAuthGoogle() {
		// The bind and unbind methods differ only in the AuthBindType they pick and in whether
		// they call bindAuth or unbindAuth.
		AuthBridge.AuthBindType authBindType = AuthBridge.AuthBindType.google;
		AccountSdk.getInstance().unbindAuth(getActivity(),authBindType);
	}

	public void GC_UnBindAuthLine(){
		AuthBridge.AuthBindType authBindType = AuthBridge.AuthBindType.line;
		AccountSdk.getInstance().unbindAuth(getActivity(),authBindType);
	}

	public void GC_CheckAuthBind() {
		AccountSdk.getInstance().checkAuthBind();
	}
	public void GC_GuestLogin() {
		AccountSdk.getInstance().guestLogin();
	}
	public void GC_GuestLoginByDevice() {
		AccountSdk.getInstance().guestLoginByDevice();
	}

	public void GC_LineLogin() {
		AccountSdk.getInstance().lineLogin(getActivity());
	}

	public void GC_BindAuthGoogle() {
		AuthBridge.AuthBindType authBindType = AuthBridge.AuthBindType.google;
		AccountSdk.getInstance().bindAuth(getActivity(),authBindType);
	}

	public void GC_BindAuthLine() {
		AuthBridge.AuthBindType authBindType = AuthBridge.AuthBindType.line;
		AccountSdk.getInstance().bindAuth(getActivity(),authBindType);
	}

	public void GC_ShowWebView(String url) {
		AccountSdk.getInstance().showWebView(getActivity(), url);
	}

	public void GC_EmailLogin(String email, String password) {
		AccountSdk.getInstance().emailLogin(getActivity(), email, password);
	}

	public void GC_BindAuthEmail(String email, String password, String verificationCode) {
		AccountSdk.getInstance().bindAuthEmail(email, password, verificationCode);
	}

	public void GC_PayByGoogle(String items) {
		// The product items string goes to the SDK unchanged; only the OS constant differs between
		// the two pay methods and between the two product-list methods.
		AccountSdk.getInstance().pay(getActivity(), items, OS.ANDROID);
	}

	public void GC_PayByMyCard(String items) {
		AccountSdk.getInstance().pay(getActivity(), items, OS.MYCARD);
	}

	public void GC_RequestGoogleProductList(String items) {
		AccountSdk.getInstance().requestProductList(items, OS.ANDROID);
	}

	public void GC_RequestMyCardProductList(String items) {
		AccountSdk.getInstance().requestProductList(items, OS.MYCARD);
	}

	public void GC_OpenNaverHome() {
		AccountSdk.getInstance().openNaverHome(getActivity());
	}

	public void GC_TrackData(String commitData, String eventName) {
		AccountSdk.getInstance().trackData(commitData, eventName);
	}

	public void GC_CheckNeedAgeVerification() {
		AccountSdk.getInstance().checkNeedAgeVerification();
	}
	public void GC_ShowAgeVerificationWebView() {
		AccountSdk.getInstance().showAgeVerificationWebView(getActivity());
	}
	public void GC_UpdateAgeVerificationInfo(int verifyType) {
		AccountSdk.getInstance().updateAgeVerificationInfo(verifyType);
	}
	public  void GC_EmailSendVerificationCode(String email) {
		AccountSdk.getInstance().sendEmailVerificationCode(email);
	}
    public  void GC_EmailSignUpLogin(String email, String password, String verificationCode, String sendAdsInfo) {
        AccountSdk.getInstance().emailSignUpLogin(getActivity(), email, password, verificationCode, sendAdsInfo);
    }

	public void showToast(String msg, boolean isShort) {
		// Toast.makeText needs a Looper thread, so callers off the UI thread should use
		// ShowToastOnUiThread instead.
		Toast.makeText(getActivity(), msg, isShort ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
	}

	public void GC_ShowStoreReviewsByJumpToStoreOC(String storePackageName) {
		try {
			Activity activity = getActivity();
			// The details page is always for this app's own package; storePackageName only picks
			// which store app handles the intent through setPackage.
			Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
			Log.i("PlatformTool_GC_SDK  ", "GC_ShowStoreReviewsByJumpToStoreOC: getPackageName: " + activity.getPackageName());
			Log.i("PlatformTool_GC_SDK  ", "GC_ShowStoreReviewsByJumpToStoreOC: storePackageName: " + storePackageName);

			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.setPackage(storePackageName);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// If the chosen store app is not installed, startActivity throws
			// ActivityNotFoundException, which is only logged, so Unity gets no callback.
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e("PlatformTool_GC_SDK  ", "GC_ShowStoreReviewsByJumpToStoreOC: ", e);
		}
	}

	/**
	 * Replaced on each call of GC_GoToInGoogleApplicationEvaluation; the completion lambda reads
	 * this field, not a local, when it launches the flow.
	 */
	public ReviewManager reviewManager = null;
	public void GC_GoToInGoogleApplicationEvaluation() {
		try {
			Activity activity = getActivity();
			Log.i("PlatformTool_GC_SDK  ", "GC_GoToInApplicationEvaluation >> 方法调用");
			reviewManager = ReviewManagerFactory.create(activity.getApplicationContext());
			// requestReviewFlow is asynchronous, so the method returns before the listener runs;
			// only a successful request goes on to launch the review UI.
			Task<ReviewInfo> request = reviewManager.requestReviewFlow();
			request.addOnCompleteListener(task -> {
				if (task.isSuccessful()) {
					ReviewInfo reviewInfo = task.getResult();
					String reviewInfoText = reviewInfo.toString();
					Log.i("PlatformTool_GC_SDK  ", "GC_GoToInApplicationEvaluation >> 1: 评价成功" + reviewInfo.toString());
					Task<Void> flow = reviewManager.launchReviewFlow(activity, reviewInfo);
					// The listener does not check task2's result, so ShowStoreReviewsCallback is
					// sent with the ReviewInfo text whether or not the flow launched; on a failed
					// request Unity gets nothing.
					flow.addOnCompleteListener(task2 ->{
						Log.i("PlatformTool_GC_SDK  ", "GC_GoToInApplicationEvaluation >> 2: 评价成功>>>>>");
						UnityPlayer.UnitySendMessage("PlatformTool", "ShowStoreReviewsCallback", reviewInfoText);
					});
				}else {
					Log.i("PlatformTool_GC_SDK  ", "GC_GoToInApplicationEvaluation: 评价失败 ");
				}
			});
			Log.i("PlatformTool_GC_SDK  ", "GC_GoToInApplicationEvaluation >> 方法调用结束");
		} catch (ActivityNotFoundException e) {
			Log.e("PlatformTool_GC_SDK  ", "GC_GoToInGoogleApplicationEvaluation: ", e);
		}
	}



	public void copyTextToClipboard(final String text){
		// Clipboard access is posted to the UI thread; the clip label is the fixed "data" and the
		// text is copied as plain text.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ClipboardManager myClipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData myClip = ClipData.newPlainText("data", text);
				myClipboard .setPrimaryClip(myClip);
			}
		});
	}
	
	public void ShowToastOnUiThread(final String message,final boolean isShort){

		// Posts showToast to the UI thread, so Unity can call this from its own thread.
		getActivity().runOnUiThread(new Runnable() {
			  public void run() {
				  showToast(message, isShort);
			  }
		  });   
	}

	public String GetPhoneCutoutRect() {
		CutoutInsets rect = CutoutHelper.getCutoutInsets();
		// Joins the four insets and the cutout flag with pipes; for example, left 0, top 80, right
		// 0, bottom 0 with a cutout gives "0|80|0|0|true".
		return  rect.left+ "|" + rect.top+ "|" + rect.right+ "|" + rect.bottom+ "|" + rect.hasCutout;
	}

	/**
	 * Returns every installed package name, followed by each input path that exists on disk; three
	 * packages and paths {a, b}, where only b exists, give a length-4 array ending in b.
	 */
	public String[] GetSimulatorInfos(String[] filePaths) {
		Context cnx = GameActivity.activity();
		// Stays null if the package query throws; an exception after the array is allocated
		// returns it partly filled.
		String[] infos = null;
		try {
			List<PackageInfo> installedPackages = cnx.getPackageManager().getInstalledPackages(PackageManager.GET_CONFIGURATIONS);
			ArrayList<String> existingFiles = new ArrayList<>();
			// A null filePaths is treated as empty, so only package names are returned.
			if (filePaths != null) {
				for (int i = 0; i < filePaths.length; i++) {
					if (new File(filePaths[i]).exists()) {
						existingFiles.add(filePaths[i]);
					}
				}
			}
			int total = installedPackages.size() + existingFiles.size();
			infos = new String[total];
			for (int i = 0; i < installedPackages.size(); i++) {
				infos[i] = installedPackages.get(i).packageName;
			}
			// 已安装包名之后追加存在的文件路径
			int index = installedPackages.size();
			int fileIndex = 0;
			// Fills the slots after the package names, from index installedPackages.size() up to
			// total, with the surviving paths in input order.
			while (index < total) {
				infos[index] = existingFiles.get(fileIndex);
				index++;
				fileIndex++;
			}
			for (int i = 0; i < total; i++) {
				Log.i("Unity", infos[i]);
			}
		} catch (Exception e) {
			Log.i("Unity", "GetSimulatorInfos error : " + e.getMessage());
		}
		return infos;
	}


	public int GetBuildSDKINT() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * Returns the window's own override; a negative value means the window follows the system
	 * brightness.
	 */
	public float getScreenBrightness() {
		Activity activity = getActivity();
		return activity.getWindow().getAttributes().screenBrightness;
	}

	public void setScreenBrightness(float screenBrightness) {
		// Values above 1 are ignored, while negative values pass through and hand control back to
		// the system brightness.
		if (screenBrightness > 1.0f) { return;}
		Activity activity = getActivity();
		Window window = activity.getWindow();
		// The params object is edited on the calling thread, but setAttributes is posted to the UI
		// thread because it updates the window's views.
		final WindowManager.LayoutParams layoutParams = window.getAttributes();
		layoutParams.screenBrightness = screenBrightness;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				window.setAttributes(layoutParams);
			}
		});

	}

	public String getScreenRealSize() {
		Activity activity = GameActivity.activity();
		Point point = new Point();
		// getRealSize includes the system bars, so this is the full panel size, not the app's
		// usable area.
		activity.getWindowManager().getDefaultDisplay().getRealSize(point);
		int width = point.x;
		int height = point.y;
		// 按横屏返回宽高
		if (width < height) {
			point.x = height;
			point.y = width;
		}
		return CallbackFormatter.pointToJson(point);
	}

	// 非移动网络或无网络返回 0, 2G 返回 2, 3G 返回 3, 4G 返回 4, 其他未知类型返回 1
	public int getMobileNetType() {
		ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		if(cm != null) {
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if(ni != null) {
				// 判断是否为移动网络
				if (ni.getType() == ConnectivityManager.TYPE_MOBILE) {
					// Maps the radio subtype into the coarse generation codes listed above; for
					// example, HSPAP gives 3 and LTE gives 4.
					switch (ni.getSubtype()) {
						case TelephonyManager.NETWORK_TYPE_1xRTT:
						case TelephonyManager.NETWORK_TYPE_CDMA:
						case TelephonyManager.NETWORK_TYPE_EDGE:
						case TelephonyManager.NETWORK_TYPE_GPRS:
						case TelephonyManager.NETWORK_TYPE_IDEN:
							//2G
							return 2;
						case TelephonyManager.NETWORK_TYPE_LTE:
							//4G
							return 4;
						case TelephonyManager.NETWORK_TYPE_HSDPA:
						case TelephonyManager.NETWORK_TYPE_HSUPA:
						case TelephonyManager.NETWORK_TYPE_HSPA:
						case TelephonyManager.NETWORK_TYPE_EVDO_A:
						case TelephonyManager.NETWORK_TYPE_EVDO_0:
						case TelephonyManager.NETWORK_TYPE_EVDO_B:
						case TelephonyManager.NETWORK_TYPE_EHRPD:
						case TelephonyManager.NETWORK_TYPE_HSPAP:
						case TelephonyManager.NETWORK_TYPE_UMTS:
							//3G
							return 3;
						default:
							// Subtypes not listed above, such as 5G NR, reach this name check: a
							// name matching one of these strings counts as 3G, and any other gives
							// 1.
							String subtypeName = ni.getSubtypeName();
							if (subtypeName.equalsIgnoreCase("TD-SCDMA")
									|| subtypeName.equalsIgnoreCase("")
									|| subtypeName.equalsIgnoreCase("")) {
								//3G
								return 3;
							} else {
								return 1;
							}
					}
				} else {
					// other
					return 0;
				}
			}
		}
		return 0;
	}

	/**
	 * Wifi 信号强度等级 (0-3)
	 */
	public int getWifiSingleLevel() {
		// Uses the application context for WifiManager; if the manager or the connection info is
		// missing, the result is 0.
		WifiManager wifiManager = (WifiManager)getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if(null != wifiManager) {
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if(wifiInfo != null) {
				int rssi = wifiInfo.getRssi();
				// Buckets RSSI into four levels, 0 to 3; for example, -50 dBm gives 3 and -100 dBm
				// or weaker gives 0.
				return WifiManager.calculateSignalLevel(rssi, 4);
			}
		}
		return 0;
	}

	public boolean needShowWRConfirmWin() {
		// The permission methods here only forward to PermissionHelper; some pass the current
		// activity and others pass only the permission string.
		return PermissionHelper.needShowWRConfirmWin(getActivity());
	}

	public boolean needShowConfirmWin(String permission) {
		// Whatever permission the caller gives is passed to isVoicePermissionDenied.
		return PermissionHelper.isVoicePermissionDenied(getActivity(), permission);
	}

	public void requestWRPermissions() {
		PermissionHelper.requestStoragePermissions(getActivity());
	}

	public void requestPermissions(String permission) {
		PermissionHelper.requestSinglePermission(getActivity(), permission);
	}

	public boolean isShouldShowRequestPermissionRationale(String permission) {
		return PermissionHelper.shouldShowRationale(permission);
	}

	public boolean isOpenSpecifiedPermission(String permission) {
		return PermissionHelper.hasPermission(permission);
	}

	public void openPermissionSetting() {
		PermissionHelper.openAppSettings(getActivity());
	}

	public void openInstallAppSetting() {
		PermissionHelper.openInstallUnknownAppSettings(getActivity());
	}

	public void openNotificationSetting() {
		PermissionHelper.openNotificationSettings(getActivity());
	}

	public boolean isNotiPushOpen() {
		// Reports whether notifications are enabled for the app as a whole, through
		// NotificationManagerCompat.
		return NotificationManagerCompat.from(getActivity()).areNotificationsEnabled();
	}

	public void OpenSettingPanel() {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		// Builds a package: Uri for this app, so the system opens this app's details screen.
		intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
		getActivity().startActivity(intent);
	}


	public void showDialog(
			final String title,
			final String message,
			final boolean enableCancel,
			final String cancelBtnText,
			final String okBtnText,
			final boolean notifyUnity,
			final String cancelMsg,
			final String okMsg
	) {

		// Forwards all eight values unchanged; notifyUnity, cancelMsg and okMsg are passed to
		// PermissionHelper for it to handle.
		PermissionHelper.showDialog(title, message, enableCancel, cancelBtnText, okBtnText, notifyUnity, cancelMsg, okMsg);
	}

	public boolean permissionIsDenied(String permission) {
		return PermissionHelper.isPermissionDenied(getActivity(), permission);
	}


	public void SetScreenrecordQuality(int scale, int fps) {
		// Forwards both values unchanged to DisplayInfo.setSize.
		DisplayInfo.setSize(scale, fps);
	}

	// ------------------------------屏幕实时画面截取回调代码 Start
	public ScreenShotListener screenShotListener = null;
	public void DoCallBack_READ_EXTERNAL_STORAGE_Granted(){
		// Does nothing until StartScreenShotListen has created the listener; after that, it makes
		// the listener handle a media change with a null Uri.
		if (screenShotListener != null) {
			screenShotListener.handleMediaChange((Uri) null);
		}
	}

	public void StartScreenShotListen() {

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The listener is created once and reused across start and stop calls; creating it
				// and starting it both happen on the UI thread.
				if ( screenShotListener == null){
					Activity activity = getActivity();
					screenShotListener = ScreenShotListener.newInstance(activity);
				}
				screenShotListener.startListen();
				// setListener replaces the callback on every start, so repeated starts leave one
				// callback in place.
				screenShotListener.setListener(new ScreenShotListener.ScreenShotCallback() {
					@Override
					public void onShot(String data) {
						Log.i("Unity", data);
						// Each shot is sent to Unity's ScreenShotCallback as a one-element JSON
						// list built by CallbackFormatter.
						ArrayList<String> infos = new ArrayList<>();
						infos.add(data);
						String infoJson = CallbackFormatter.listToJson(infos);
						Log.i("Unity", "Android infoJson " + infoJson);
						UnityPlayer.UnitySendMessage("PlatformTool", "ScreenShotCallback", infoJson);
					}
				});
			}
		});

	}

	public  void StopScreenShotListen() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Only stops listening and keeps the object, so a later StartScreenShotListen
				// reuses it.
				if (screenShotListener != null){
					screenShotListener.stopListen();
				}
			}
		});
	}
	// ------------------------------屏幕实时画面截取回调代码 End

	// ------------------------------屏幕录像代码 Start

	public  void StartScreenRecord(String callBackName) {
		//设置录屏的标识符号
		DisplayInfo.setTag(callBackName);
		// The tag is stored in DisplayInfo before recording starts; the cast needs the current
		// activity to be a GameActivity.
		GameActivity gameActivity = (GameActivity) GameActivity.activity();
		gameActivity.StartRecord();
	}

	public  void StopScreenRecord() {
		GameActivity gameActivity = (GameActivity) GameActivity.activity();
		gameActivity.StopRecord();
	}
	// ------------------------------屏幕录像代码 End

	public boolean IsObbSplitsMetaData(String name, Context cnx) {
		try {
			// Reads a boolean from the application's manifest meta-data; a missing key gives
			// false, and a missing meta-data bundle throws, is caught and also gives false.
			ApplicationInfo ai = cnx.getPackageManager().getApplicationInfo(cnx.getPackageName(), PackageManager.GET_META_DATA);
			return ai.metaData.getBoolean(name);
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Throwable e) {
		}
		return false;
	}

	public String GetMetaData(String name, Context cnx) {
		try {
			// Returns null when the key is absent, because Bundle.getString does, but returns ""
			// when the lookup itself fails.
			ApplicationInfo ai = cnx.getPackageManager().getApplicationInfo(cnx.getPackageName(), PackageManager.GET_META_DATA);
			return ai.metaData.getString(name);
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Throwable e) {
		}
		return "";
	}

	/**
	 * Reset to false at the start of every CheckDownloadObb and set from the file check there.
	 */
	public boolean obbExists = false; // 是否成功下载
	/**
	 * Returns true only when the package is not one of the two excluded ones and the obb file was
	 * not found by the last check.
	 */
	public   boolean needDownloadObb(){
		boolean notChineseRegion = NotChineseRegion(GameActivity.activity());
		if(!obbExists && notChineseRegion){
			return true;
		}else {
			return false;
		}
	}

	public void CheckDownloadObb() {
		// The reset means an excluded package, or an early return on the meta-data flag, leaves
		// the flag false.
		obbExists = false;
		if(NotChineseRegion(GameActivity.activity())) {

			Context cnx = GameActivity.activity();
			boolean obbSplits = IsObbSplitsMetaData("", cnx);


			Log.i("Unity", obbSplits + "");

			// If the meta-data flag is false, the method returns here, so neither the file check
			// nor the dialog happens.
			if (!obbSplits) {
				return;
			}
			long versionCode = getAppVersionCode(cnx);
			// The file name is "main.", the version code truncated to int, and then the package
			// name, so a version code above Integer.MAX_VALUE gives a wrapped number.
			String obbName = "main." + (int) versionCode + "." + cnx.getPackageName() + "";
			File storageDir = Environment.getExternalStorageDirectory();
			String directory_path = File.separator + "Android" + File.separator + "" + File.separator;
			// The obb file is looked up under the package's folder in a fixed subdirectory of
			// external storage.
			String root = storageDir.toString() + directory_path + cnx.getPackageName();
			String obbPath = root + File.separator + obbName;
			File obbFile = new File(obbPath);
			obbExists = obbFile.exists();
		}
		//如果不存在错误提示页面
		if(needDownloadObb()) {
			ShowObbNotExitDialog();
			try {
				// Runs the current thread's message loop here, so the call does not return while
				// the dialog is up; if the loop throws, the exception is swallowed and the method
				// returns.
				Looper.loop();
			} catch (Exception e) {
			}
		}
	}

	public boolean NotChineseRegion(Context cnx) {
		String pkgName = cnx.getPackageName();
		boolean notChinese = false;
		// Only these two package names give false; every other package counts as outside the
		// region.
		if (pkgName.equals("com.denachina.g13002010.denacn.test")) {
			notChinese = false;
		}else if (pkgName.equals("com.denachina.g13002010.denacn")) {
			notChinese = false;
		}else {
			notChinese = true;
		}
		return notChinese;
	}

	public void ShowObbNotExitDialog() {

		// The dialog cannot be dismissed by back or outside taps, and its one button sends the
		// user to the store page for this app.
		AlertDialog exitDialog = new AlertDialog.Builder(GameActivity.activity())
				.setIcon(R.drawable.app_icon)
				.setTitle(R.string.text_confirm_tip)
				.setMessage(R.string.text_confirm_msg)
				.setCancelable(false)
				.setPositiveButton(R.string.text_confirm_exit_game, 
						new DialogInterface.OnClickListener(){
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final String appPackageName = GameActivity.activity().getPackageName();
						try {
							Context cnx = GameActivity.activity();
							// Tries the store app's market: scheme first; if no app handles it,
							// the catch opens the same listing as an https link in whatever app
							// can view it.
							cnx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
						} catch (android.content.ActivityNotFoundException anfe) {
							Context cnx = GameActivity.activity();
							cnx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
						}
					}
				}
				)
				.create();
		exitDialog.show();
	}

	/**
	 * Set only by SetFromURLData and cleared only by ClearUrlParam; it stays null when the app was
	 * not opened through a link.
	 */
	public  Uri urlParamUri = null; // 获取scheme的参数

	public  void SetFromURLData() {
		Intent intent = GameActivity.activity().getIntent();
		if (intent == null) {
			return;
		}
		Uri data = intent.getData();
		if (data != null) {
			// The result is discarded, but the call throws UnsupportedOperationException for an
			// opaque Uri such as mailto:x, so that kind of Uri is never stored.
			data.getQueryParameterNames();
			urlParamUri = data;
			Log.i("Unity", "SetFromURLData ............data : " + urlParamUri);
			// Unity is only told that link data exists, with an empty message; it then reads the
			// values one at a time through GetUrlParam.
			UnityPlayer.UnitySendMessage("PlatformTool", "OnOpenAppFromBrower", "");
		}
	}

	public  String GetUrlParam(String paramName) {
		Log.i("Unity", "GetUrlParam : " + paramName);
		if (urlParamUri != null){
			return  urlParamUri.getQueryParameter(paramName);
		}else{
			return "";
		}
			
	}

	public  boolean HaveUrlParams() {
		Log.i("Unity", "HaveUrlParams : " + (urlParamUri != null));
		return  urlParamUri != null;
	}

	/**
	 * Always returns true after clearing, so HaveUrlParams is false until SetFromURLData stores
	 * new data.
	 */
	public  boolean ClearUrlParam() {
		urlParamUri = null;
		return  true;
	}

	//------------------------------ GooglePlay 成就
	public  void onUnlockGoogleAchievement(String achievementID) {
		// Only logs the id; nothing is sent to an achievements service here, and the sign-in check
		// below always reports false.
		Log.e("Unity", "-----------------onUnlockGoogleAchievement    " + achievementID);
	}


	public  boolean isGooglePgsSignIn() {
		return false;
	}

	//------------------------------ GooglePlay 成就
	public void onGooglePGSAchievementShow() {
		Log.e("Unity", "-----------------onGooglePGSAchievementShow");
	}

	public  void onGooglePGSSignIn() {
		Log.i("Unity", "");
	}

	public void checkGooglePgsSignInSilently() {
		Log.i("Unity", "checkGooglePgsSignInSilently " );
	}
	//------------------------------ GooglePlay 成就

	public void getFacebookFriendsList() {
	}

	public void getFacebookLoginData() {
		Log.i("PlatformTool", "getFacebookLoginData---- ");
	}


	/**
	 * 获取应用版本号
	 */
	public  long getAppVersionCode(Context context) {
		long versionCode = 0;
		try {
			PackageInfo pi = context.getApplicationContext().getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// From API 28 the long code also carries the major version in its high 32 bits; older
			// releases read the int field.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
				versionCode = pi.getLongVersionCode();
			}else {
				versionCode = pi.versionCode;
			}
		} catch (PackageManager.NameNotFoundException e) {
			// An unknown package is logged and leaves the result at 0.
			Log.e("", e.getMessage());
		}
		return versionCode;
	}

	public  boolean isVoicePermissionRefuse(){
		Activity activity = GameActivity.activity();
		Log.i("Unity", "isVoicePermissionRefuse");
		// True only when the permission is denied and no rationale is due; that holds both before
		// the first request and after the user chose not to be asked again.
		if (ContextCompat.checkSelfPermission(activity,
				Manifest.permission.RECORD_AUDIO)
				== PackageManager.PERMISSION_DENIED
				&& !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO)) {
			return  true;
		}
		return  false;
	}


	public  void SetWindowLayoutParams(Activity activity) {
		CutoutHelper.setWindowLayoutParams(activity);
	}


	public void reqRecordPermission(String grantedCallback, String deniedCallback) {
		PermissionHelper.requestRecordAudio(grantedCallback, deniedCallback);
	}

	public void reqLocationRecordPermission() {
		PermissionHelper.requestLocationPermissions();
	}

	public void reqLocationPermission(String grantedCallback, String deniedCallback) {
		PermissionHelper.requestLocationWithCallbacks(grantedCallback,deniedCallback);
	}

	public   void  RequestLocation(final String callbackName) {
		// Reports the position as longitude before latitude, so Unity's callback receives, for
		// example, "121.47|31.23".
		LocationHelper locationHelper = LocationHelper.getInstance(GameActivity.activity());
		locationHelper.requestLocation(new LocationHelper.LocationListener() {
			@Override
			public void onLocation(double lng, double lat) {
				UnityPlayer.UnitySendMessage("PlatformTool", callbackName, lng + "|"+ lat);
			}
		});
	}

	public boolean isLocServiceEnable() {
		return  LocationHelper.isLocationServiceEnabled();
	}


	public  void showLCMAgreementByType(int composeTermsOfUseType) {
	}


	public   boolean isAndroidOnPC() {
		// This system feature marks Google Play Games running on PC, and isArcOnPc checks for the
		// ARC runtime used on ChromeOS.
		return getActivity().getPackageManager().hasSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE");
	}

	public boolean isArcOnPc() {
		return getActivity().getPackageManager().hasSystemFeature("org.chromium.arc");
	}


	public   boolean isAndroidOnPCPlatform() {
		return isAndroidOnPC() || isArcOnPc();
	}

	public   boolean NotHasLightSensorManager() {
		// True if either check fires: there is no default light sensor, or the ABI and cpuinfo
		// test in checkIsNotRealPhone matches.
		return IsNoLightSensorManager() || checkIsNotRealPhone();
	}


	public boolean IsNoLightSensorManager() {
		boolean noLightSensor = true;
		Sensor lightSensor;
		SensorManager localSensorManager = (SensorManager) this.getActivity().getSystemService(Context.SENSOR_SERVICE);
		// getDefaultSensor returns null when the device has no light sensor, which leaves
		// noLightSensor true.
		lightSensor = localSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
		if (lightSensor != null) {
			noLightSensor = false;
		}
		return noLightSensor;
	}

	public boolean checkIsNotRealPhone() {
		String cpuAbi = Build.CPU_ABI;
		Log.i("","" + cpuAbi);
		String cpuAbi2;
		try {
			// A failed reflective field read returns false at once, which also skips the ABI
			// comparison and the cpuinfo scan.
			cpuAbi2 = (String)Build.class.getDeclaredField("").get(null);
			Log.i("","" + cpuAbi2);
		}catch(Exception e) {
			return false;
		}
		// A match on the primary ABI or on the value read by reflection returns true before
		// /proc/cpuinfo is opened.
		if(cpuAbi.equals("armeabi-v7a") ||
				cpuAbi2.equals("armeabi-v7a")) {
			return true;
		}
		try(FileReader fr = new FileReader("/proc/cpuinfo")){
			BufferedReader bf =new BufferedReader(fr);
			String line;
			// Returns true at the first matching line; an IOException while reading is printed and
			// the method falls through to false.
			while((line = bf.readLine())!=null){
				if(line.contains("")){
					Log.i("","line.contains(\"ARMv7\") ");
					return true;
				}
			}
		}catch(java.io.IOException e){
			e.printStackTrace();
		}
		return false;
	}

	public String readCpuInfo() {


		String result = "";
		try {
			String[] args = {"/system/bin/cat", "/proc/cpuinfo"};
			ProcessBuilder cmd = new ProcessBuilder(args);

			Process process = cmd.start();
			StringBuffer sb = new StringBuffer();
			String readLine = "";
			// Lines are appended without separators and the result is lowercased, so "Hardware :
			// X" followed by "Revision : 1" becomes "hardware : xrevision : 1".
			BufferedReader responseReader = new BufferedReader(new InputStreamReader(process.getInputStream(), "utf-8"));
			while ((readLine = responseReader.readLine()) != null) {
				sb.append(readLine);
			}
			responseReader.close();
			result = sb.toString().toLowerCase();
		} catch (IOException ex) {
		}
		return result;
	}

	public void OpenAppStore(String gameId,String packageName) {
		try {

			// gameId picks the listing and packageName picks the store app; any failure, including
			// a missing store app, is only printed.
			Uri uri = Uri.parse("market://details?id=" + gameId);
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
			//跳转是指定应用
			goToMarket.setPackage(packageName);
			goToMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			GameActivity.activity().startActivity(goToMarket);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public boolean installApkAtPath(String filePath) {
		String errorMsg;
		// A null path and a missing file both log a message and return false without touching the
		// installer.
		if (filePath == null) {
			errorMsg = "SelfUpdate.installApk strFilePath is null";
		} else {
			File file = new File(filePath);
			if (file.exists()) {
				// 私有目录下的安装包需要先修改权限
				if (filePath.startsWith("/data/data")) {
					try {
						String command = "chmod 755 " + filePath;
						// Files under /data/data are made world-readable first; a non-zero exit
						// code from chmod, or an exception, returns false before any intent is
						// sent.
						if (Runtime.getRuntime().exec(new String[]{"chmod", "755", filePath}).waitFor() != 0) {
							Log.e("chmod", command);
							return false;
						}
					} catch (Exception e) {
						e.printStackTrace();
						return false;
					}
				}
				Context cnx = getActivity();
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction(Intent.ACTION_VIEW);
				// From Android 7.0 a file:// URI may not leave the app: the installer gets a content://
				// URI from the FileProvider, with leave to read it.
				Uri uri = Uri.fromFile(file);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					// The authority is the package name plus ".fileprovider", so the manifest
					// needs a FileProvider with that authority whose paths cover this file, or
					// getUriForFile throws.
					uri = FileProvider.getUriForFile(cnx, cnx.getPackageName() + ".fileprovider", file);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
				intent.setDataAndType(uri, "application/vnd.android.package-archive");
				// An ActivityNotFoundException from startActivity is not caught here, so it
				// reaches the caller instead of returning false.
				cnx.startActivity(intent);
				return true;
			}
			errorMsg = "SelfUpdate.installApk file not exist";
		}
		Log.e("SelfUpdate", errorMsg);
		return false;
	}

	public void regBatteryReceiver(boolean register) {
		// Any existing receiver is removed first, so calling with true twice leaves exactly one
		// registered, and calling with false just unregisters.
		if (batteryReceiver != null) {
			getActivity().unregisterReceiver(batteryReceiver);
			batteryReceiver = null;
		}
		if (register) {
			batteryReceiver = new BatteryReciver();
			// ACTION_BATTERY_CHANGED is a sticky broadcast, so the new receiver gets the current
			// battery state at once, not only on the next change.
			IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			// On API 26 and above, registration passes the RECEIVER_EXPORTED flag; older releases
			// use the two-argument overload.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				getActivity().registerReceiver(batteryReceiver, filter, Context.RECEIVER_EXPORTED);
			} else {
				getActivity().registerReceiver(batteryReceiver, filter);
			}
		}
	}

	public  void SetLang(int language) { }

	public void removeLodingView(String logoId) {
		GameActivity mainActivity = (GameActivity) GameActivity.activity();
		// Passes the id to GameActivity.RemoveLoadingLogo; the cast needs the current activity to
		// be a GameActivity.
		mainActivity.RemoveLoadingLogo(logoId);
	}

	public void reqSpecifiedPermission(String callBackName, String objName,String tips) {
		// Forwards the callback name, object name and tips text unchanged to
		// PermissionHelper.requestPermission.
		PermissionHelper.requestPermission(callBackName, objName, tips);
	}
}
