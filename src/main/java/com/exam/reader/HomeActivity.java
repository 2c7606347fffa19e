/*
 * Runs the app's home screen for a chosen study subject (a `Product`). It restores the subject id
 * from shared preferences and matches it against the local database. It also gates each reading
 * mode behind `verifyProduct`, which requires a registered subject and an unpacked data folder.
 * From this screen the user can register a code with the server, download and unzip the subject's
 * data package, and check for and install a newer build of the app. The network flows share the
 * single `_http` field: each completion callback clears it, and `onResume` skips the daily update
 * check while it is non-null.
 */
package com.exam.reader;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.exam.reader.db.UserDataBaseHelper;
import com.exam.reader.module.EReaderMode;
import com.exam.reader.module.Product;
import com.exam.reader.module.RegisterInfo;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import lib.custom.encrypt.JSONEncrypt;
import lib.custom.fragment.NavigationFragment;
import lib.custom.fragment.NotificationFragment;
import lib.custom.net.HttpRequest;
import lib.custom.util.FileUtil;
import lib.custom.util.Hardware;
import lib.custom.util.IIntentData;
import lib.custom.util.NumberUtil;
import lib.custom.util.PackageUtil;
import lib.custom.util.ZipUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends NavigationProductBaseActivity {

	/**
	 * Request code used with `startActivityForResult` when opening `ProductActivity`;
	 * `onActivityResult` only reacts to this code.
	 */
	public static final int FROM_HOME_SELECT_PRODUCT = 10001;

	/**
	 * The one in-flight request, or null when idle. `onRegisterClicked`, `updateProduct`,
	 * `checkUpdateVersion` and `updateSelf` cancel any pending request before replacing it. Every
	 * completion and cancel path sets it back to null.
	 */
	private HttpRequest _http = null;

	/**
	 * Returns null when no id was saved (stored value 0) or when no child of any subject group has
	 * that id. Otherwise it returns the first matching child; only the children lists are
	 * searched, never the groups themselves.
	 */
	private Product loadCurrentProduct() {
		SharedPreferences preferences = getSharedPreferences(Const.CURRENT_PREFERENCES, MODE_PRIVATE);
		long productId = preferences.getLong(Const.CURRENT_PRODUCT, 0);
		if (productId == 0) {
			return null;
		}
		// 到数据库中找
		Product result = null;

		ArrayList<Product> products = null;
		// 打开数据库
		UserDataBaseHelper userDataBaseHelper = new UserDataBaseHelper(this);
		// The database is opened, read in full and closed before the search, so the loop below
		// works only on the in-memory list.
		SQLiteDatabase db = userDataBaseHelper.getReadableDatabase(); // 得到一个只读的SQLiteDatabase对象
		products = UserDataBaseHelper.getAllSubjects(db); // 得到所有商品列表
		db.close();
		// 在商品列表中找到指定的那一个
		for (Product group : products) {
			// Groups without children are skipped so the inner loop never iterates a null list.
			if (group.childs == null) {
				continue;
			}
			for (Product product : group.childs) {
				if (product.id == productId) {
					result = product;
					break;
				}
			}
			// Breaks the outer loop as soon as the inner one found a match, so the first match in
			// list order wins.
			if (result != null) {
				break;
			}
		}
		return result;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN); // 取消状态栏
		// 读取配置
		_product = loadCurrentProduct();

		setContentView(R.layout.activity_home);

		getNotificationFragment(R.id.stateBarFragment).showMessage(null);
		NavigationFragment navigationBar = getNavigationFragment(R.id.navigationBarFragment);
		if (_product != null) {
			navigationBar.setNavigationTitle(_product.name);
		} else {
			navigationBar.setNavigationTitle(getString(R.string.app_name));
		}
		navigationBar.setOtherButtonName("在线购买");
		navigationBar.setBackButtonName(null);
		// The register card starts hidden. `showRegisterIfNotVisible` only slides it in when it is
		// `GONE`, so this initial state is what allows the first reveal.
		findViewById(R.id.productBackground).setVisibility(View.GONE);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// On SDK versions below 15 a dialog closes the activity when confirmed. The update check
		// below still runs in the meantime.
		if (Build.VERSION.SDK_INT < 15) {
			// 不满足版本
			showAlertDialog("版本过低", "您的系统版本过低，无法使用此APP，请升级系统后再试！", "确定", null,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}, null);

		}

		long lastTime = getSharedPreferences(Const.CURRENT_PREFERENCES, MODE_PRIVATE).getLong(Const.LAST_CHECK_UPDATE_TIME, 0);

		// The check runs when it has never run before (stored 0) or when more than 86,400,000 ms
		// (24 h) have passed. For example, a last check 25 h ago triggers it, while one 23 h ago
		// does not. The time is stored only after a successful non-empty response, so a failed
		// check retries on the next resume.
		long nowTime = new Date().getTime();
		// 有请求(如下载)进行中时不检查，以免取消它；下次恢复时再检查
		if (_http == null && (lastTime == 0 || nowTime - lastTime > 24 * 60 * 60 * 1000)) {
			// 如果多于24小时
			// 检查新版本
			checkUpdateVersion();
		}
	}

	/**
	 * Only a product change reported by `ProductActivity` is handled; other request codes and
	 * results are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case FROM_HOME_SELECT_PRODUCT:
			if (resultCode == ProductActivity.RESULT_PRODUCT_CHANGED) {
				Product product = getProductFromIntent(data);
				changeProduct(product);
			}
		}
	}

	private void changeProduct(Product product) {
		// Re-selecting the current subject changes nothing. `product` must be non-null here, since
		// `equals` is called on it.
		if (product.equals(_product)) {
			return;
		}
		NavigationFragment navigationBar = getNavigationFragment(R.id.navigationBarFragment);
		if (navigationBar != null) {
			navigationBar.setNavigationTitle(product.name);
		} else {
			// Without the navigation bar the switch is abandoned before `_product` or the
			// preferences are touched.
			return;
		}
		System.out.println("切换到:" + product.name);
		_product = product;

		SharedPreferences preferences = getSharedPreferences(Const.CURRENT_PREFERENCES, MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// Persisting the id lets `loadCurrentProduct` restore this subject on the next launch. A
		// failed commit is only logged.
		editor.putLong(Const.CURRENT_PRODUCT, _product.id);
		if (!editor.commit()) { // 提交修改
			Log.e(getLocalClassName(), "无法更新配置文件, 请检查手机权限");
		}

		// An unregistered subject slides the register card in, and a registered one hides it if it
		// is showing.
		showRegisterIfNotVisible(product.isValid());

		// 清除任何消息
		getNotificationFragment(R.id.stateBarFragment).showMessage(null);
	}

	/**
	 * Shows or hides the register card based on `isValid` and the card's current visibility, so
	 * repeated calls with the same value do nothing. Before that it refreshes the subject icon
	 * from the cache file `<id>.png` when one exists.
	 */
	private void showRegisterIfNotVisible(boolean isValid) {
		final View tableView = findViewById(R.id.tableButtons);
		final View productView = findViewById(R.id.productBackground);
		final View versionInfoView = findViewById(R.id.versionInfoText);

		// 更新图标
		if (_product != null) {
			ImageView iconView = (ImageView) productView.findViewById(android.R.id.icon2);
			File iconFile = new File(getCacheDir().getAbsoluteFile(), _product.id + ".png");

			if (iconFile.exists()) {
				Drawable drawable = Drawable.createFromPath(iconFile.getAbsolutePath());
				if (drawable != null) {
					// Both bounds use the minimum height, so the drawable is given a square size.
					drawable.setBounds(0, 0, drawable.getMinimumHeight(), drawable.getMinimumHeight());
					iconView.setImageDrawable(drawable);// 为ImageView设置要显示的图像数据
				}
			}
		}

		// Reveal path: the button table slides from `-cardHeight` down to its place with an
		// overshoot over 350 ms. The card itself fades from 0 to 1, and the version text is hidden
		// to make room.
		if (!isValid && productView.getVisibility() == View.GONE) {
			// 显示注册按钮
			int cardHeight = getResources().getDimensionPixelSize(R.dimen.register_card_height);
			TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, -cardHeight, 0);
			translateAnimation.setFillAfter(true);
			translateAnimation.setDuration(350);
			translateAnimation.setInterpolator(this, android.R.anim.overshoot_interpolator);
			tableView.startAnimation(translateAnimation);

			productView.setVisibility(View.VISIBLE);
			productView.setAlpha(1.0f);
			AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
			animation.setFillAfter(true);
			animation.setDuration(350);
			animation.setStartTime(350);
			animation.setInterpolator(this, android.R.anim.decelerate_interpolator);
			productView.startAnimation(animation);

			versionInfoView.setVisibility(View.INVISIBLE);
		} else if (isValid && productView.getVisibility() == View.VISIBLE) {

			// Hide path, taken only when the subject is now valid and the card is showing. It does
			// not animate, unlike `closeRegisterCard`.
			productView.setVisibility(View.GONE);
			productView.setAlpha(0.0f);
			versionInfoView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Also called with a null view from `verifyProduct` and `onHomeButtonClicked`; the view is not
	 * used.
	 */
	public void gotoProductActivity(View view) {
		Intent intent = new Intent(this, ProductActivity.class);
		startActivityForResult(intent, FROM_HOME_SELECT_PRODUCT);
	}

	/**
	 * Each reading entry point opens `ChapterListActivity` only after `verifyProduct` passes. The
	 * entry points differ only in the `EReaderMode` passed under `FROM_MODE_KEY`.
	 */
	public void gotoBookReaderActivity(View view) {
		if (verifyProduct()) {
			startActivityForResult(ChapterListActivity.class, new IIntentData() {
				@Override
				public void setData(Intent intent) {
					intent.putExtra(Const.FROM_MODE_KEY, EReaderMode.BOOK);
				}
			});
		}
	}

	public void gotoQuestionReaderActivity(View view) {
		if (verifyProduct()) {
			startActivityForResult(ChapterListActivity.class, new IIntentData() {
				@Override
				public void setData(Intent intent) {
					intent.putExtra(Const.FROM_MODE_KEY, EReaderMode.QUESTION);
				}
			});
		}
	}

	public void gotoSearchActivity(View view) {
		if (verifyProduct()) {
			startActivityForResult(SearchActivity.class, null);
		}
	}

	public void gotoGuideReaderActivity(View view) {
		if (verifyProduct()) {
			startActivityForResult(ChapterListActivity.class, new IIntentData() {
				@Override
				public void setData(Intent intent) {
					intent.putExtra(Const.FROM_MODE_KEY, EReaderMode.GUIDE);
				}
			});
		}
	}

	/**
	 * 检查当前产品状态， 更新显示，以及确定数据是否完整
	 */
	private boolean verifyProduct() {
		// Checks, in order: a subject is selected, it is registered, no downloaded zip is waiting,
		// and its data folder exists with at least two entries. It returns true only when all
		// pass. Each failing step fills in the dialog fields and returns false. The `finally`
		// block then shows the dialog whenever `message` was set.
		String title = null;
		String message = null;
		String positiveButton = null;
		String negativeButton = null;
		DialogInterface.OnClickListener onPositiveButtonClick = null;
		DialogInterface.OnClickListener onNegativeButtonClick = null;
		try {

			// 未选择科目
			if (_product == null) {
				title = null;
				message = "尚未选择科目，请先选择科目！";
				positiveButton = "立即选科";
				negativeButton = "稍后再说";
				onPositiveButtonClick = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						gotoProductActivity(null);
					}
				};
				// The dialog for this case gets both a "choose now" and a "later" button; the
				// later cases set only a positive button.
				return false;
			}

			// 检查注册信息
			final boolean isValid = _product.isValid();
			if (!isValid) {

				title = _product.name;
				message = "尚未注册『" + _product.name + "』";
				positiveButton = "立即注册";
				// `isValid` is false on this path, so the click reveals the register card.
				onPositiveButtonClick = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 显示注册
						showRegisterIfNotVisible(isValid);
					}
				};
				return false;
			}

			// 检查是否有包
			final File daFile = new File(getFilesDir().getAbsolutePath() + "/" + _product.id + ".zip");

			// A zip left in the files folder is unpacked on a worker thread and then deleted. No
			// message is set, so no dialog appears, and the user must tap the entry again once
			// unpacking finishes.
			if (daFile.exists()) {
				// 如果有包，在后台解压，完成后再次进入
				final ProgressDialog activityDialog = ProgressDialog.show(this, _product.name, "正在解压题库" + "\n\n" + "切勿关闭屏幕！！！");
				new Thread(new Runnable() {
					@Override
					public void run() {
						String errMessage = null;
						try {
							ZipUtil.unzip(daFile.getAbsolutePath(), getFilesDir().getAbsolutePath());
							daFile.delete();
						} catch (IOException e) {
							errMessage = "解压失败:" + e.getMessage();
							Log.e(errMessage, daFile.getAbsolutePath());
						}
						final String errorInfo = errMessage;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								activityDialog.dismiss();
								if (errorInfo == null) {
									Toast.makeText(HomeActivity.this, "解压完成，可以进行学习了！", Toast.LENGTH_LONG).show();
								} else {
									Toast.makeText(HomeActivity.this, errorInfo, Toast.LENGTH_LONG).show();
									// On failure the status bar offers a re-download that goes
									// through `updateProduct`.
									getNotificationFragment(R.id.stateBarFragment).showMessage("文件损坏，解压失败", "重新下载", new Runnable() {
										@Override
										public void run() {
											updateProduct();
										}
									});
								}
							}
						});
					}
				}).start();
				return false;
			}

			// 是否有完整包
			File dirFile = new File(getFilesDir().getAbsolutePath() + "/" + _product.id);
			// Reached only when no zip exists, so in practice this fires when the data folder is
			// missing.
			if (!dirFile.exists() && !daFile.exists()) {
				title = _product.name;
				message = "科目文件缺失，需要重新下载！\n数据包较大，强烈建议在Wifi环境下下载！";
				positiveButton = "立即下载";
				onPositiveButtonClick = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 下载或更新
						updateProduct();
					}
				};
				return false;
			}
			// 至少有两个文件
			else if (dirFile.listFiles() == null || dirFile.listFiles().length < 2) {
				// A folder that cannot be listed, or holds fewer than 2 entries, counts as damaged
				// and also leads to a re-download.
				title = _product.name;
				message = "科目数据异常，需要重新下载！\n数据包较大，强烈建议在Wifi环境下下载！";
				positiveButton = "立即下载";
				onPositiveButtonClick = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 下载或更新
						updateProduct();
					}
				};
				return false;
			}

			// 只要包含2个文件，就可以使用了
			return true;
		} finally {
			// 有消息时显示
			if (message != null) {
				// Dialogs built without a title fall back to the generic prompt title.
				if (title == null) {
					title = "提示";
				}
				// 显示提示
				showAlertDialog(title, message, positiveButton, negativeButton, onPositiveButtonClick,
						onNegativeButtonClick);
			}
		}
	}

	/**
	 * Null button labels or listeners are passed straight through to the builder.
	 */
	private void showAlertDialog(String title, String message, String positiveButton, String negativeButton,
			DialogInterface.OnClickListener onPositiveButtonClick, DialogInterface.OnClickListener onNegativeButtonClick) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(positiveButton, onPositiveButtonClick);
		builder.setNegativeButton(negativeButton, onNegativeButtonClick);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Re-download is offered only for a subject that already passes `verifyProduct`, i.e. one that
	 * is registered and unpacked.
	 */
	public void updateProductData(View view) {

		if (verifyProduct()) {
			updateProduct();
		}
	}

	/**
	 * Registers the typed code for the current subject. It sends subject id, code, a device id, a
	 * fixed type string and the OS type as JSON. The JSON is encrypted with a fresh 16-character
	 * random key and passed in the query string together with that key. The encrypted reply is
	 * decoded the same way. Assumes `_product` is non-null.
	 */
	public void onRegisterClicked(View view) {
		// 获得注册码文本框
		final EditText editText = (EditText) findViewById(R.id.registerText);
		android.text.Editable editable = editText.getText();
		// Codes shorter than 5 characters are rejected locally without a request.
		if (editable.length() < 5) {
			Toast.makeText(HomeActivity.this, "请输入正确的注册码", Toast.LENGTH_LONG).show();
			return;
		}
		// 生成IMEI码
		String imei = Hardware.getIMEI(this);
		// When the IMEI is unavailable the Android ID stands in, and the same id is stored with
		// the registration.
		if (imei == null) {
			// 读取 AndroidID 代替
			imei = Hardware.getAndroidID(this);
			Toast.makeText(this, "用户禁止获取设备唯一标识，可能导致手机恢复出厂设置后科目注册信息丢失。", Toast.LENGTH_LONG).show();
		}
		// 记录注册码
		final String code = editText.getText().toString();
		// 记录imei
		final String IMEI = imei;

		String sType = "elvavia";

		String osType = getNotificationFragment(R.id.stateBarFragment).getOSType();
		// 创建加密类
		final JSONEncrypt encrypt = new JSONEncrypt("ENCRYPT_KEY_PLACEHOLDER", 32);

		// 创建json
		JSONObject createjson = new JSONObject();
		// A JSON failure here stops the registration with a toast before any request is made.
		try {
			createjson.putOpt("regcode", editText.getText().toString());
			createjson.putOpt("subjectid", _product.id);
			createjson.putOpt("imei", imei);
			createjson.putOpt("stype", sType);
			createjson.putOpt("os", osType);
		} catch (JSONException e1) {
			Toast.makeText(HomeActivity.this, "参数异常:" + e1.getMessage(), Toast.LENGTH_LONG).show();
			return;
		}

		// 随机密钥
		String rkey = JSONEncrypt.getRandomKey(16);
		String postData = encrypt.encodeJSON(createjson.toString(), rkey);
		JSONObject postJson = new JSONObject();
		String postParameter = null;
		try {
			// Both the encrypted payload and the key are URL-encoded, since they travel as query
			// parameters.
			postParameter = "data=" + URLEncoder.encode(postData, "utf-8") + "&key=" + URLEncoder.encode(rkey, "utf-8");
		} catch (UnsupportedEncodingException e) {
			Toast.makeText(HomeActivity.this, "加密异常2:" + e.getMessage(), Toast.LENGTH_LONG).show();
			return;
		}

		String url = "http://app.readerapp.example:8080/glpt/registrationAction!register.action?" + postParameter;
		// A pending request (for example an update check or a download) is cancelled so `_http`
		// can hold this one.
		if (_http != null) {
			_http.cancel();
		}
		_http = new HttpRequest() {
			@Override
			public void complete(HttpRequest.Response response) {
				// Cleared first so that any later call sees the activity as idle, whichever branch
				// follows.
				_http = null;
				// A cancelled request produces no message and no retry prompt.
				if (response.cancel) {
					return;
				}

				// 消息
				String message = null;
				// 注册是否成功
				boolean success = false;

				try {
					JSONObject jsonObject = null;
					// Errors are numbered by stage: 1 means the reply is not JSON, 2 means data or
					// key is missing, 3 means the decrypted text is not JSON. Any status other
					// than 200 is reported with its code.
					if (response.state == 200) {
						try {
							jsonObject = new JSONObject(response.content);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if (jsonObject != null) {
							String data = jsonObject.optString("data");
							String key = jsonObject.optString("key");
							if (key != null && data != null) {
								String deData = encrypt.decodeJSON(data, key);
								System.out.println(deData);
								JSONObject jo = null;
								try {
									jo = new JSONObject(deData);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								if (jo != null) {

									if (jo.optBoolean("success", false)) {
										// 注册成功，保存注册信息
										RegisterInfo registerInfo = new RegisterInfo();
										// On success the new registration is appended to the
										// subject's in-memory list, so `isValid` and
										// `getExpireString` see it at once.
										registerInfo.productID = _product.id;
										registerInfo.card = code;
										registerInfo.imei = IMEI;
										// 设置注册时间
										registerInfo.createTime = new Date(jo.optLong("createTime", 0));
										registerInfo.validTime = new Date(jo.optLong("validTime", 0));
										// 设置过期时间
										registerInfo.expireTime = new Date(jo.optLong("expire_time", 0));

										if (_product.infos == null) {
											_product.infos = new ArrayList<>();
										}
										// The server clock offset is the server's `createTime`
										// minus local now, plus 1. For example, server 1,000,000
										// ms and local 999,000 ms give 1,001.
										_product.infos.add(registerInfo);

										// 与服务器时间同步
										RegisterInfo.serverTimeValue = registerInfo.createTime.getTime()
												- new Date().getTime() + 1;

										success = jo.optBoolean("success",
												false);

										// 注册信息无效时，获取曾注册信息
										if (!_product.isValid()) {
											// If the new record still leaves the subject invalid,
											// the device's earlier registrations are fetched on
											// the UI thread and this attempt is reported as not
											// successful.
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													firstGetOverRegister();
												}
											});
											success = false;
										}

										// 写入数据库
										UserDataBaseHelper userDataBaseHelper = new UserDataBaseHelper(HomeActivity.this);
										// The record is saved to the database whether or not the
										// subject became valid.
										userDataBaseHelper.insertRegisterInfo(registerInfo);
										System.out.println("注册成功");
										System.out.println("");

										// This return still runs the `finally` block below, with
										// `message` null and `success` as set above.
										return;
									} else {
										message = jo.optString("msg", "未知异常");
									}
								} else {
									message = "数据异常:3";
								}
							} else {
								message = "数据异常:2";
							}

						} else {
							message = "数据异常:1";
						}
					} else {
						message = "网络错误:" + response.state;
					}
				} finally {

					// The result is copied into finals so the UI runnable can read it after this
					// callback returns.
					final String errorMessage = message;
					final boolean registerSucceeded = success;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {

							if (errorMessage != null) {
								Toast.makeText(HomeActivity.this, errorMessage, Toast.LENGTH_LONG).show();
							}
							// The retry action calls `onRegisterClicked` again with the same view.
							getNotificationFragment(R.id.stateBarFragment).showMessage(errorMessage, "重试", new Runnable() {
								@Override
								public void run() {
									onRegisterClicked(view);
								}
							});
							// On success the expiry message replaces the status text, the card
							// closes, the code field is cleared, and 380 ms later the data
							// download starts. The card animation lasts 350 ms.
							if (registerSucceeded) {
								getNotificationFragment(R.id.stateBarFragment).showMessage("注册成功，有效期至：" + _product.getExpireString(),
										"确定", null);
								closeRegisterCard();
								editText.setText(null);

								new Handler().postDelayed(new Runnable() {
									
									@Override
									public void run() {
										updateProduct();
									}
								}, 380);
							}
						}
					});
				}
			}
		};

		// The progress message is shown before sending, and the callback later replaces it.
		getNotificationFragment(R.id.stateBarFragment).showMessage("正在注册『" + _product.name + "』",
				NotificationFragment.EProgressState.ACTIVITY);
		System.out.println(url);
		_http.sendAsyncRequest(url, null);
	}

	/**
	 * Slides the button table up from `+cardHeight` back to its place and hides the card. It does
	 * nothing if the card is already `GONE`.
	 */
	private void closeRegisterCard() {
		View registerPanel = findViewById(R.id.productBackground);
		if (registerPanel.getVisibility() == View.GONE) {
			return;
		}
		final View tableView = findViewById(R.id.tableButtons);
		final View versionInfoView = findViewById(R.id.versionInfoText);

		int cardHeight = getResources().getDimensionPixelSize(R.dimen.register_card_height);
		TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, cardHeight, 0);
		translateAnimation.setFillAfter(true);
		translateAnimation.setDuration(350);
		translateAnimation.setInterpolator(this, android.R.anim.overshoot_interpolator);
		tableView.startAnimation(translateAnimation);

		registerPanel.setVisibility(View.GONE);
		registerPanel.setAlpha(0.0f);
		versionInfoView.setVisibility(View.VISIBLE);
	}

	private void updateProduct() {
		// The data zip is fetched from a path built from the subject id twice.
		String url = "http://app.readerapp.example:8080/AppData/" + _product.id + "/data/" + _product.id + ".zip";

		// 首先检查下载目录是否有
		final File dirFile = new File(getFilesDir().getAbsolutePath() + "/" + _product.id);
		// With a data folder holding at least 2 entries, the code asks before re-downloading.
		// Otherwise it downloads straight to `<filesDir>/<id>.zip`.
		if (!(dirFile.exists() && dirFile.listFiles().length >= 2)) {
			// 准备下载
			final File localFile = new File(getFilesDir().getAbsolutePath() + "/" + _product.id + ".zip");

			// 显示样式
			final ProgressDialog activityDialog = new ProgressDialog(this);
			// 设置屏幕常亮
			activityDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			// Two dialogs are prepared: `activityDialog` is shown during unzipping and
			// `progressDialog` during the download. Both keep the screen on and cannot be
			// dismissed by the back key.
			activityDialog.setTitle(_product.name);
			activityDialog
					.setMessage("下载成功，正在解压题库" + "\n\n" + "切勿关闭屏幕！！！");
			activityDialog.setCancelable(false);

			// 显示样式
			final ProgressDialog progressDialog = new ProgressDialog(this);
			// 设置屏幕常亮
			progressDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			progressDialog.setTitle(_product.name);
			progressDialog
					.setMessage("下载中，请稍候..."
							+ "\n" + "数据包较大，强烈建议在Wifi环境下下载！" + "\n\n"
							+ getString(R.string.version_info));
			progressDialog.setCancelable(false);
			// 水平显示进度条
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// The button only cancels the dialog; the cancel listener below does the real work.
			progressDialog.setButton("取消下载", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					progressDialog.cancel();
				}
			});

			// Cancelling the dialog aborts the running request and shows a toast, but only while
			// `_http` is still set.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (_http != null) {
						_http.cancel();
						_http = null;
						Toast.makeText(HomeActivity.this, "本次下载被取消", Toast.LENGTH_LONG).show();
					}
				}
			});
			progressDialog.show();
			// Any earlier request is cancelled so this download becomes the only one tracked.
			if (_http != null) {
				_http.cancel();
			}
			_http = new HttpRequest() {
				@Override
				public void complete(final HttpRequest.Response response) {
					_http = null;
					// For a non-200 status, state -2 produces no toast, 404 gets its own message,
					// and every other code is shown in the text.
					if (response.state != 200) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								String errorMsg = null;
								switch (response.state) {
								case -2:
									break;
								case 404:
									errorMsg = "下载失败，没有要下载的文件，请联系客服或稍后再试！";
									break;
								default:
									errorMsg = "下载失败" + response.state + "，请检查网络环境，或下次再试！";
									break;
								}
								if (errorMsg != null) {
									Toast.makeText(HomeActivity.this, errorMsg, Toast.LENGTH_LONG).show();
								}
							}
						});
						// The progress dialog is closed on every failure path, including -2.
						progressDialog.cancel();
					} else {
						// On success the download dialog is swapped for the unzip dialog, and the
						// archive is then extracted in this callback.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progressDialog.cancel();
								activityDialog.show();
							}
						});
						String errMessage = null;

						// 成功，解压
						if (localFile.exists()) {
							// The zip is deleted only after a successful unzip, so a failed one
							// leaves it for `verifyProduct` to retry.
							try {
								ZipUtil.unzip(localFile.getAbsolutePath(), getFilesDir().getAbsolutePath());
								localFile.delete();
							} catch (IOException e) {
								errMessage = "解压失败:" + e.getMessage();
								Log.e(errMessage, localFile.getAbsolutePath());
							}
						}

						// The error path offers a re-download from the status bar.
						if (errMessage == null) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(HomeActivity.this, "下载成功，可以进行学习了！", Toast.LENGTH_LONG).show();
								}
							});

						} else {
							final String errorInfo = errMessage;
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									// 失败的情况
									if (errorInfo != null) {
										Toast.makeText(HomeActivity.this, errorInfo, Toast.LENGTH_LONG).show();
									}
									
									getNotificationFragment(R.id.stateBarFragment).showMessage("文件损坏，解压失败", "重新下载", new Runnable() {
										@Override
										public void run() {
											updateProduct();
										}
									});

								}
							});

						}

						// 隐藏注册卡片
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								findViewById(R.id.productBackground).setAlpha(0.0f);
								findViewById(R.id.productBackground).setVisibility(View.GONE);
							}
						});
						// The register card is hidden and the unzip dialog closed whether or not
						// unzipping succeeded.
						activityDialog.cancel();
					}
				}
			};
			_http.downloadFileAsync(url, localFile, new HttpRequest.IProgress() {
				@Override
				public void downloadProgress(int length, long state, long total) {
					// A callback reporting `state == 0` sets the bar's maximum from `total`, and
					// every callback moves the bar to `state`.
					if (state == 0) {
						progressDialog.setMax((int) total);
					}
					progressDialog.setProgress((int) state);
				}
			});

		} else {
			// 目录已存在
			closeRegisterCard();
			// Existing data path: the card closes and the user may delete the folder and download
			// again. After the delete, the recursive call takes the download branch.
			Toast.makeText(HomeActivity.this, "注册成功，可以进行学习了！", Toast.LENGTH_LONG).show();
			showAlertDialog(_product.name, "科目文件已存在，要立即更新吗？\n数据包较大，强烈建议在Wifi环境下下载！", "立即更新", "暂不更新",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// 删除再更新
							FileUtil.deleteFile(dirFile);
							updateProduct();
						}
					}, null);
		}
	}

	/**
	 * With no subject this opens subject selection. Otherwise a toast gives the subject and its
	 * status: valid with expiry, expired when records exist but none is valid, or not registered.
	 */
	public void onHomeButtonClicked(View view) {
		if (_product == null) {
			gotoProductActivity(view);
		} else {
			String message = "当前科目：" + _product.name;
			if (_product.isValid()) {
				message += "\n有效期至：" + _product.getExpireString();
			} else {
				if (_product.infos != null && _product.infos.size() > 0) {
					message += "\n有效期至：" + _product.getExpireString() + " 已过期";
				} else {
					message += "\n尚未注册";
				}
			}
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onNavigationBack() {
		// Navigation back follows the same double-press rule as the hardware back key.
		if (doubleBackClick()) {
			super.onNavigationBack();
		}
	}

	/**
	 * Opens the shop page in whatever app handles `ACTION_VIEW` for the link.
	 */
	@Override
	public void onNavigationButtonClick(Button button) {
		String url = "http://shop.readerapp.example/detail.htm?id=0";
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		startActivity(intent);
	}

	// 判断两次点击时间

	private long lastBackTime = 0;

	/**
	 * Returns true only for a second press within 2500 ms of the last recorded one. For example, a
	 * press at 10,000 ms shows the toast and records 10,000; a press at 11,500 returns true; a
	 * press at 13,000 (3,000 later) shows the toast again and records 13,000.
	 */
	private boolean doubleBackClick() {
		long currentBackTime = System.currentTimeMillis();
		boolean result = false;
		if ((currentBackTime - lastBackTime) > 2500) {
			lastBackTime = currentBackTime;
			String msg = getString(R.string.doubleBackClick) + getString(R.string.app_name);
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		} else {
			result = true;
		}
		return result;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first, non-repeated back key event is checked. A first press is consumed, and a
		// quick second press reaches the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && !doubleBackClick()) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 检查版本更新
	 */
	public void checkUpdateVersion() {

		// Uses the last dot-separated part of the package name as the update file name; for
		// example `com.exam.reader` gives `reader`.
		String lastPackageName;
		String[] pn = getPackageName().split("\\.");
		if (pn.length > 0) {
			lastPackageName = pn[pn.length - 1];
		} else {
			// 使用全称
			lastPackageName = getPackageName();
		}

		String url = "http://app.readerapp.example:8080/AppData/update/" + lastPackageName + ".htm";
		// 版本检查
		if (_http != null) {
			// A pending request is cancelled here as well, but `onResume` only calls this when
			// `_http` is null.
			_http.cancel();
		}
		_http = new HttpRequest() {
			@Override
			public void complete(final HttpRequest.Response response) {
				// Cancelled, failed or empty replies return silently without recording the check
				// time, so the check repeats on the next resume.
				_http = null;
				// 检查错误
				if (response.cancel) {
					return;
				}
				if (response.state != 200) {
					return;
				}
				if (response.content == null || response.content.length() == 0) {
					return;
				}
				// 记录本次检查时间
				getSharedPreferences(Const.CURRENT_PREFERENCES, MODE_PRIVATE).edit()
						.putLong(Const.LAST_CHECK_UPDATE_TIME, new Date().getTime()).commit();

				// 更新时间
				if (response.timestamp != 0) {
					// A non-zero reply timestamp also re-syncs the server clock offset, using the
					// same formula as registration.
					RegisterInfo.serverTimeValue = response.timestamp - new Date().getTime() + 1;
				}
				SharedPreferences preferences = getSharedPreferences(Const.CURRENT_PREFERENCES, MODE_PRIVATE);
				// A version string is skipped when the preference `app.version` + version is true.
				boolean ignore = preferences.getBoolean("app.version" + response.content, false);

				if (ignore) {
					return;
				}

				// The reply must be at least three dot-separated parts. Parts that do not parse
				// become 0 through the default passed to `NumberUtil.parseInt`.
				String[] newVersion = response.content.split("\\.");

				if (newVersion.length < 3) {
					// 数据异常
					return;
				}

				final int majorVersion = NumberUtil.parseInt(newVersion[0], 0);
				final int minorVersion = NumberUtil.parseInt(newVersion[1], 0);
				final int libVersion = NumberUtil.parseInt(newVersion[2], 0);
				// The comparison is posted to the UI thread because it may open a dialog or a
				// progress download.
				System.out.println("new:" + response.content);
				System.out.println("old:" + majorVersion + "." + minorVersion + "." + libVersion);

				// 对比版本号
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						checkUpdateVersion(majorVersion, minorVersion, libVersion, lastPackageName);
					}
				});

			}
		};
		_http.sendAsyncRequest(url, null);

	}

	/**
	 * 检查版本更新
	 */
	private void checkUpdateVersion(int majorVersion, int minorVersion, int libVersion, final String lastPackageName) {
		// 取得当前版本号
		String currentVersion = getIntent().getStringExtra(Const.APP_VERSION);
		// Expects the launching intent to carry the current version as a dotted string with at
		// least three parts. Only the major and minor parts take part in the comparison.
		String[] old = currentVersion.split("\\.");
		int currentMajorVersion = NumberUtil.parseInt(old[0], 0);
		int currentMinorVersion = NumberUtil.parseInt(old[1], 0);
		NumberUtil.parseInt(old[2], 0);
		// A newer major version downloads right away; a newer minor version with the same major
		// asks first. For example, current 1.9.0 against server 2.0.0 downloads directly. Current
		// 2.1.5 against 2.3.1 asks the user. Current 2.3.0 against 2.3.4 does nothing.
		if (currentMajorVersion < majorVersion) {
			// 一级版本更新，直接更新
			updateSelf(lastPackageName);
		} else if (currentMajorVersion == majorVersion && currentMinorVersion < minorVersion) {
			// 二级版本更新，提示用户

			String appName = getString(R.string.app_name);
			String newVersionName = majorVersion + "." + minorVersion + "." + libVersion;
			showAlertDialog(appName + "有新版本", "最新版本是:" + newVersionName + "\n当前版本是:" + currentVersion + "\n要立即更新吗?\n\n建议在Wifi环境下更新，避免消耗流量！",
					"立即更新", "以后再说", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							updateSelf(lastPackageName);
						}
					}, null);
		}
	}

	/**
	 * Downloads the update archive with a cancelable progress dialog. It installs the result
	 * through the package installer only if `isSignedLikeInstalledPackage` accepts it.
	 */
	private void updateSelf(String lastPackageName) {
		String url = "http://app.readerapp.example:8080/AppData/update/" + lastPackageName + ".zip";

		// The file is saved to the external storage root as `<lastPackageName>.apk`.
		final File localFile = new File(Environment.getExternalStorageDirectory(), lastPackageName + ".apk");
		// 显示样式
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("正在下载");
		progressDialog.setMessage("请稍候...");
		progressDialog.setCancelable(false);
		// 水平显示进度条
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setButton("取消更新", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				progressDialog.cancel();
			}
		});

		// Cancelling the dialog aborts the download, shows a toast and clears `_http`.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (_http != null) {
					_http.cancel();
					_http = null;
					Toast.makeText(HomeActivity.this, "本次更新被取消", Toast.LENGTH_LONG).show();
				}
			}
		});
		progressDialog.show();
		if (_http != null) {
			_http.cancel();
		}
		_http = new HttpRequest() {
			@Override
			public void complete(HttpRequest.Response response) {
				_http = null;
				// The dialog is closed first on every outcome.
				progressDialog.cancel();
				if (response.state != 200) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(HomeActivity.this, "下载失败，请检查网络环境，或下次再试！", Toast.LENGTH_LONG).show();
						}
					});
				} else {
					// On success the response content is used as the path of the saved file.
					final File apkFile = new File(response.content);
					// A file that fails the check is deleted and reported like a network failure,
					// and the installer is never started.
					if (!isSignedLikeInstalledPackage(apkFile)) {
						apkFile.delete();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(HomeActivity.this, "下载失败，请检查网络环境，或下次再试！", Toast.LENGTH_LONG).show();
							}
						});
						return;
					}

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(apkFile),
									"application/vnd.android.package-archive");
							startActivity(intent);
						}
					});
				}
			}
		};
		_http.downloadFileAsync(url, localFile, new HttpRequest.IProgress() {
			@Override
			public void downloadProgress(int length, long state, long total) {
				if (state == 0) {
					progressDialog.setMax((int) total);
				}
				progressDialog.setProgress((int) state);
			}
		});
	}

	/**
	 * 安装包须与当前应用包名相同且签名一致
	 */
	private boolean isSignedLikeInstalledPackage(File apkFile) {
		// Accepts the archive only when it can be parsed, has this app's package name, and has a
		// non-empty signature array equal element by element to the installed app's signatures.
		PackageManager pm = getPackageManager();
		PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archiveInfo == null || !getPackageName().equals(archiveInfo.packageName)) {
			return false;
		}
		try {
			// If the installed package cannot be looked up, the archive is rejected.
			PackageInfo installedInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return archiveInfo.signatures != null && archiveInfo.signatures.length > 0
					&& Arrays.equals(archiveInfo.signatures, installedInfo.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * 获取本设备曾注册的信息
	 */
	public void firstGetOverRegister() {
		// 生成IMEI码
		String imei = Hardware.getIMEI(this);
		// Fetches every registration the server holds for this device (device id, type and OS),
		// stores them all and attaches those for the current subject. Assumes `_product` is
		// non-null. It uses the same encrypted query format as `onRegisterClicked`.
		if (imei == null) {
			// 读取 AndroidID 代替
			imei = Hardware.getAndroidID(this);
			Toast.makeText(this, "用户禁止获取设备唯一标识，可能导致手机恢复出厂设置后科目注册信息丢失。", Toast.LENGTH_LONG).show();
		}
		
		// 记录imei
		final String IMEI = imei;

		PackageUtil.getPackageLastName(this);

		String sType = "elvavia";
		String osType = getNotificationFragment(R.id.stateBarFragment).getOSType();

		final JSONEncrypt encrypt = new JSONEncrypt("ENCRYPT_KEY_PLACEHOLDER", 32);// 生成JSON加密对象

		// 创建json
		JSONObject createjson = new JSONObject();
		System.out.println("imei:"+imei);
		try {
			createjson.putOpt("imei", imei);
			createjson.putOpt("stype", sType);
			createjson.putOpt("os", osType);
		} catch (JSONException e) {
			Toast.makeText(HomeActivity.this, "参数异常:" + e.getMessage(), Toast.LENGTH_LONG).show();
			return;
		}

		String key = JSONEncrypt.getRandomKey(16);
		String postData = encrypt.encodeJSON(createjson.toString(), key);

		JSONObject postJson = new JSONObject();
		String postParameter = null;
		try {
			postParameter = "data=" + URLEncoder.encode(postData, "utf-8") + "&key=" + URLEncoder.encode(key, "utf-8");
		} catch (UnsupportedEncodingException e) {
			Toast.makeText(HomeActivity.this, "加密异常2:" + e.getMessage(), Toast.LENGTH_LONG).show();
			return;
		}

		String url = "http://app.readerapp.example:8080/glpt/registrationAction!registerSubjectByImeiStypeOs.action?" + postParameter;

		// Unlike the other starters, this replaces `_http` without cancelling a previous request.
		_http = new HttpRequest() {
			@Override
			public void complete(HttpRequest.Response response) {
				_http = null;
				if (response.cancel) {
					return;
				}
				String message = null;
				// Every `return` inside this `try` still runs the `finally` below, which shows
				// `message` and closes the register card.
				try {
					if (response.state != 200) {
						message = "网络错误:" + response.state;
						return;
					}

					JSONObject jsonObject = null;
					try {
						jsonObject = new JSONObject(response.content);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The same numbered error stages as registration: 1 means not JSON, 2 means
					// missing fields, 3 means the decrypted text is not JSON.
					if (jsonObject == null) {
						message = "数据异常:1";
						return;
					}
					String data = jsonObject.optString("data");
					String key = jsonObject.optString("key");
					if (key == null || data == null) {
						message = "数据异常:2";
						return;
					}
					String deData = encrypt.decodeJSON(data, key);
					System.out.println(deData);
					// 提取数据
					JSONObject jo = null;
					try {
						jo = new JSONObject(deData);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (jo == null) {
						message = "数据异常:3";
						return;
					}

					if (jo.optBoolean("success", false)) {
						// A success reply without a `data` array ends quietly, with no message and
						// nothing saved.
						JSONArray ja = jo.optJSONArray("data");
						if (ja == null) {
							return;
						}
						ArrayList<RegisterInfo> registerInfos = new ArrayList<RegisterInfo>();
						// 分析数组
						for (int i = 0; i < ja.length(); i++) {
							// An entry that is not an object is skipped and recorded as a
							// partial-data message, and the loop continues with the next one.
							JSONObject jsonObjectChild = null;
							try {
								jsonObjectChild = ja.getJSONObject(i);
							} catch (JSONException e) {
								message = "部分数据异常:" + e.getMessage() + "下载未完全!";
							}
							if (jsonObjectChild != null) {
								RegisterInfo registerInfo = new RegisterInfo();
								registerInfo.productID = jsonObjectChild.optLong("subject_id", 0);
								registerInfo.imei = IMEI;
								registerInfo.card = jsonObjectChild.optString("card_value", "");
								registerInfo.createTime = new Date(jsonObjectChild.optLong("createTime", 0));
								registerInfo.validTime = new Date(jsonObjectChild.optLong("validTime", 0));
								registerInfo.expireTime = new Date(jsonObjectChild.optLong("expire_time", 0));
								// Records with a `subject_id` of 0 (missing) are dropped.
								if (registerInfo.productID != 0) {
									registerInfos.add(registerInfo);
								}
							}
						}
						// 写入数据库
						UserDataBaseHelper userDataBaseHelper = new UserDataBaseHelper(HomeActivity.this);
						// All parsed records are written to the database, including those for
						// other subjects.
						userDataBaseHelper.insertRegisterInfos(registerInfos);

						// Only records for the current subject are added to its in-memory list.
						// Matching records are appended after any already there, so repeated calls
						// can add copies.
						for (RegisterInfo checkProduct : registerInfos) {
							if (checkProduct.productID == _product.id) {
								if (_product.infos == null) {
									_product.infos = new ArrayList<>();
								}
								_product.infos.add(checkProduct);
							}
						}

						// Sets the `not.first` flag in the preferences file named here directly.
						SharedPreferences preferences = getSharedPreferences("current_preferences", MODE_PRIVATE);
						SharedPreferences.Editor editor = preferences.edit();
						editor.putBoolean("not.first", true);
						if (!editor.commit()) { // 提交修改
							Log.e(getLocalClassName(), "无法更新配置文件, 请检查手机权限");
						}
					} else {
						message = jo.optString("msg", "未知异常");
					}
				} finally {

					// The retry action given to the status bar does nothing when tapped.
					final String errorInfo = message;
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							getNotificationFragment(R.id.stateBarFragment).showMessage(errorInfo, "重试", new Runnable() {
								@Override
								public void run() {
								}
							});
							closeRegisterCard();
						}
					});
				}
			}
		};
		// A progress message is shown until the callback replaces it in its `finally` block.
		getNotificationFragment(R.id.stateBarFragment).showMessage("正在获取曾注册信息",
				NotificationFragment.EProgressState.ACTIVITY);

		_http.sendAsyncRequest(url, null);
	}

}
