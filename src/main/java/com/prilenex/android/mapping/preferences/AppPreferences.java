package com.prilenex.android.mapping.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.box.boxandroidlibv2.activities.OAuthActivity;
import com.box.boxandroidlibv2.dao.BoxAndroidOAuthData;
import com.google.inject.Inject;
import com.prilenex.android.PrilenexApplication;
import com.prilenex.android.content.CacheTable;
import com.prilenex.android.manager.persistence.ExternalStorageImpl;
import com.prilenex.android.manager.ui.InstallationManager;
import com.prilenex.android.manager.ui.impl.InstallationManagerImpl;
import com.prilenex.android.manager.ui.impl.IntroManagerImpl;
import com.prilenex.android.manager.uri.OperatorMeta;
import com.prilenex.android.manager.uri.UriAccountManager;
import com.prilenex.android.manager.uri.UriCacheOperator;
import com.prilenex.android.manager.uri.UriOperator;
import com.prilenex.android.manager.uri.UriOperatorAccounts;
import com.prilenex.android.manager.uri.UriOperatorManager;
import com.prilenex.android.manager.uri.impl.BoxOperatorImpl;
import com.prilenex.android.mapping.models.KeyBindModel;
import com.prilenex.android.ui.LoginProcessor;
import com.prilenex.android.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.evvonor.R;

import roboguice.activity.RoboPreferenceActivity;

/**
 * The settings screen over the default SharedPreferences: the options the editor and the home
 * screen read, the editor's key bindings, and the accounts the app holds. When the last account is
 * removed the result carries the extra "no_accounts", on which HomeActivity finishes.
 */
public class AppPreferences extends RoboPreferenceActivity {

	private static final String TAG = "AppPreferences";

	/** BoxOperatorImpl.getAuthenticationDetails starts its sign-in for request code 1. */
	private static final int REQUEST_BOX_SIGN_IN = 1;
	private static final int REQUEST_CONNECT_LOGIN = 2;

	private static final String SCHEME_DROPBOX = "dropbox";
	private static final String SCHEME_BOX = "box";

	/**
	 * Key bindings of the map editor (MapViewKeyListener): preference key, title, default in
	 * KeyBindModel's "code[:shift|alt]" form. The d-pad already moves the selection, so the select
	 * keys default to letters. Cut, copy and paste act only through alt bindings.
	 */
	private static final String[][] KEY_BINDINGS = {
		{ "kbSelectLeft", "Select left", "36" },		// H
		{ "kbSelectRight", "Select right", "40" },		// L
		{ "kbSelectUp", "Select up", "39" },			// K
		{ "kbSelectDown", "Select down", "38" },		// J
		{ "kbMoveUp", "Move up", "39:shift" },
		{ "kbMoveDown", "Move down", "38:shift" },
		{ "kbNewChildNode", "New subtopic", "61" },		// Tab
		{ "kbNewSiblingNode", "New topic", "66" },		// Enter
		{ "kbDeleteNode", "Delete topic", "67" },		// Del
		{ "kbNodeCollapse", "Collapse or expand", "62" },	// Space
		{ "kbEditNode", "Edit text", "33" },			// E
		{ "kbCut", "Cut", "52:alt" },				// X
		{ "kbCopy", "Copy", "31:alt" },				// C
		{ "kbPaste", "Paste", "50:alt" },			// V
		{ "kbFontBold", "Bold", "30:alt" },			// B
		{ "kbFontItalic", "Italic", "37:alt" },			// I
		{ "kbFontStrike", "Strike through", "47:alt" },		// S
		{ "kbFontBigger", "Bigger text", "70:alt" },		// =
		{ "kbFontSmaller", "Smaller text", "69:alt" },		// -
		{ "kbNotesEdit", "Notes", "42" },			// N
		{ "kbIconEdit", "Markers", "41" },			// M
		{ "kbHyperlink", "Hyperlink", "40:alt" },		// L
		{ "kbStyles", "Styles", "47" },				// S
		{ "kbZoomIn", "Zoom in", "70" },			// =
		{ "kbZoomOut", "Zoom out", "69" },			// -
		{ "kbSelectLastNew", "Select the newest topic", "29" }	// A
	};

	@Inject
	private UriAccountManager accountManager;

	@Inject
	private UriOperatorManager operatorManager;

	private PreferenceCategory accountsCategory;

	/**
	 * Every key binding the editor reads, from the default preferences or its default.
	 */
	public static HashMap<String, KeyBindModel> keyMappings(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		HashMap<String, KeyBindModel> mappings = new HashMap<String, KeyBindModel>();
		for (String[] binding : KEY_BINDINGS) {
			mappings.put(binding[0], new KeyBindModel(prefs.getString(binding[0], binding[2])));
		}
		return mappings;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.connect_menu_settings);

		PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
		// Children are added after their category joins the screen, so each one reads or writes
		// its default through the screen's preference manager.
		accountsCategory = category(screen, "Accounts");

		PreferenceCategory files = category(screen, "Files");
		check(files, "filterFiles", "Show only maps", true);
		text(files, "defaultFolder", "Folder of local maps", "maps");
		files.findPreference("defaultFolder").setOnPreferenceChangeListener(new LocalFolderChange());
		list(files, "defaultFileFormat", "Format of new maps",
				new String[] { ".mm", ".mmap", ".xmind" }, new String[] { "0", "1", "2" }, "1");
		check(files, "clould_wifi_only", "Sync over Wi-Fi only", false);
		check(files, "rss_enabled", "Show news", true);

		String[] languages = getResources().getStringArray(R.array.preferences_languages_values);
		PreferenceCategory display = category(screen, "Display");
		list(display, "locale", "Language", languages, languages, "default");
		check(display, "fullscreen", "Full screen", false);
		check(display, "showMenuLabels", "Show menu labels", false);
		check(display, "menuGateway", "Show the menu button", true);
		check(display, "quickToolbar", "Mini toolbar", false);
		check(display, "tanimation", "Animations", true);
		check(display, "nodeShadow", "Topic shadows", true);
		list(display, "zoomLevel", "Initial zoom",
				new String[] { "50%", "75%", "100%", "150%", "200%" },
				new String[] { "0.5", "0.75", "1", "1.5", "2" }, "1");

		PreferenceCategory editing = category(screen, "Editing");
		check(editing, "autoCapitalise", "Capitalise topic text", true);
		check(editing, "wordWrap", "Wrap topic text", true);
		check(editing, "multiline", "Multi-line topic text", false);
		check(editing, "landscapeIMEFullscreen", "Full-screen keyboard in landscape", true);
		list(editing, "showIMM", "Show the keyboard",
				new String[] { "For new topics", "Always", "Never" }, new String[] { "0", "1", "2" }, "0");
		check(editing, "leftyMode", "Left-handed menus", false);
		check(editing, "flinger", "Fling to scroll", true);
		check(editing, "volumeZoom", "Volume keys zoom", false);
		check(editing, "longPressVibrate", "Vibrate on long press", true);
		list(editing, "doubleTapAction", "Double tap",
				getResources().getStringArray(R.array.menu_double_tap_action), new String[] { "0", "1", "2" }, "0");
		list(editing, "longPressAction", "Long press",
				new String[] { "Open the menu", "Drag the topic" }, new String[] { "0", "5" }, "5");

		PreferenceCategory keys = category(screen, "Keyboard");
		for (String[] binding : KEY_BINDINGS) {
			text(keys, binding[0], binding[1], binding[2]);
		}

		setPreferenceScreen(screen);
	}

	@Override
	protected void onResume() {
		super.onResume();
		operatorManager.notifyContextChange(this);
		refreshAccounts();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_BOX_SIGN_IN) {
			onBoxSignIn(resultCode == RESULT_OK && data != null
					? (BoxAndroidOAuthData) data.getParcelableExtra(OAuthActivity.EXTRA_AUTH_DATA) : null);
		}
		// A Connect login adds its accounts itself; onResume lists them.
	}

	/**
	 * Lists the accounts, each removable, and the accounts that can be added. With none left the
	 * result tells the caller so.
	 */
	private void refreshAccounts() {
		accountsCategory.removeAll();
		List<OperatorMeta> accounts = accountManager.getOperators();
		for (final OperatorMeta account : accounts) {
			Preference item = new Preference(this);
			item.setPersistent(false);
			item.setTitle(account.getName());
			item.setSummary(getTypeName(account.getOperator()));
			item.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					confirmRemove(account);
					return true;
				}
			});
			accountsCategory.addPreference(item);
		}

		Preference add = new Preference(this);
		add.setPersistent(false);
		add.setTitle("Add account");
		add.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				chooseAccountType();
				return true;
			}
		});
		accountsCategory.addPreference(add);

		if (accounts.isEmpty()) {
			setResult(RESULT_OK, new Intent().putExtra("no_accounts", true));
		} else {
			setResult(RESULT_OK);
		}
	}

	private void confirmRemove(final OperatorMeta account) {
		new AlertDialog.Builder(this)
			.setTitle(account.getName())
			.setMessage("Remove this account from the app?")
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					removeAccount(account);
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}

	private void removeAccount(OperatorMeta account) {
		operatorManager.remove(account.getScheme());
		accountManager.remove(account);
		refreshAccounts();
	}

	/**
	 * Offers the account types that can still be added.
	 */
	private void chooseAccountType() {
		final List<OperatorMeta.Operator> types = new ArrayList<OperatorMeta.Operator>();
		if (!accountManager.containsType(OperatorMeta.Operator.LOCAL)) {
			types.add(OperatorMeta.Operator.LOCAL);
		}
		types.add(OperatorMeta.Operator.CONNECT_PRODUCTION);
		if (!accountManager.contains(SCHEME_DROPBOX)) {
			types.add(OperatorMeta.Operator.DROPBOX);
		}
		if (!accountManager.contains(SCHEME_BOX)) {
			types.add(OperatorMeta.Operator.BOX);
		}
		String[] names = new String[types.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = getTypeName(types.get(i));
		}
		new AlertDialog.Builder(this)
			.setTitle("Add account")
			.setItems(names, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					addAccount(types.get(which));
				}
			})
			.show();
	}

	private void addAccount(OperatorMeta.Operator type) {
		switch (type) {
		case LOCAL:
			InstallationManager installationManager = new InstallationManagerImpl();
			installationManager.enableLocalFiles(accountManager, this);
			installationManager.setLocalFilesAdded(true, this);
			refreshAccounts();
			break;
		case DROPBOX:
			UriOperator dropbox = getRegisteredOperator(OperatorMeta.Operator.DROPBOX, SCHEME_DROPBOX);
			dropbox.getAuthenticationDetails(this, new SignInCallback(dropbox, false));
			// Completes a sign-in that linked at once; one that goes through another screen
			// completes in onResume, when this screen is back.
			operatorManager.notifyContextChange(this);
			break;
		case BOX:
			// The sign-in screen answers in onActivityResult under REQUEST_BOX_SIGN_IN.
			UriOperator box = getRegisteredOperator(OperatorMeta.Operator.BOX, SCHEME_BOX);
			box.getAuthenticationDetails(this, new SignInCallback(box, true));
			break;
		default:
			startActivityForResult(new IntroManagerImpl().getLoginIntent(this), REQUEST_CONNECT_LOGIN);
			break;
		}
	}

	/**
	 * Stores the Box OAuth data where BoxOperatorImpl and BoxMutatorImpl read it, then adds the
	 * account. The Box operator reads its token when it is built, so the one made for the sign-in
	 * is dropped and the home screen builds a new one.
	 */
	private void onBoxSignIn(BoxAndroidOAuthData auth) {
		UriOperator box = operatorManager.get(SCHEME_BOX);
		if (auth == null || box == null) {
			operatorManager.remove(SCHEME_BOX);
			return;
		}
		try {
			String authString = ((PrilenexApplication) getApplication()).getJSONParser().convertBoxObjectToJSONString(auth);
			getSharedPreferences(BoxOperatorImpl.PREFS_FILE_NAME, MODE_PRIVATE).edit()
				.putString(BoxOperatorImpl.PREFS_KEY_AUTH_STRING, authString)
				.putString(BoxOperatorImpl.PREFS_KEY_AUTH_TOKEN, auth.getAccessToken())
				.commit();
		} catch (Exception e) {
			Logger.log(TAG, "Box sign-in data not stored", e);
			operatorManager.remove(SCHEME_BOX);
			return;
		}
		new SignInCallback(box, true).onSuccess();
	}

	private PreferenceCategory category(PreferenceScreen screen, String title) {
		PreferenceCategory category = new PreferenceCategory(this);
		category.setTitle(title);
		screen.addPreference(category);
		return category;
	}

	private void check(PreferenceGroup group, String key, String title, boolean defaultValue) {
		CheckBoxPreference preference = new CheckBoxPreference(this);
		preference.setKey(key);
		preference.setTitle(title);
		preference.setDefaultValue(defaultValue);
		group.addPreference(preference);
	}

	private void text(PreferenceGroup group, String key, String title, String defaultValue) {
		EditTextPreference preference = new EditTextPreference(this);
		preference.setKey(key);
		preference.setTitle(title);
		preference.setDialogTitle(title);
		preference.setDefaultValue(defaultValue);
		group.addPreference(preference);
	}

	private void list(PreferenceGroup group, String key, String title, String[] entries, String[] values,
			String defaultValue) {
		ListPreference preference = new ListPreference(this);
		preference.setKey(key);
		preference.setTitle(title);
		preference.setDialogTitle(title);
		preference.setEntries(entries);
		preference.setEntryValues(values);
		// "%s" shows the chosen entry.
		preference.setSummary("%s");
		preference.setDefaultValue(defaultValue);
		group.addPreference(preference);
	}

	private UriOperator getRegisteredOperator(OperatorMeta.Operator type, String scheme) {
		UriOperator operator = operatorManager.get(scheme);
		if (operator == null) {
			operator = operatorManager.create(type, scheme, scheme, "User", "User");
			operatorManager.register(operator);
		}
		return operator;
	}

	private String getTypeName(OperatorMeta.Operator type) {
		switch (type) {
		case LOCAL:
			return getString(R.string.connect_account_local);
		case DROPBOX:
			return "Dropbox";
		case BOX:
			return "Box";
		default:
			return getString(R.string.connect_dialog_go_connect_jump_title);
		}
	}

	/**
	 * The local operator reads its folder when it is built, so a new folder is stored and the
	 * operator dropped, as for Box; the home screen builds it again on the new folder. The local
	 * account's last view is a folder of the old one, so the account is added again.
	 */
	private class LocalFolderChange implements Preference.OnPreferenceChangeListener {

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			ExternalStorageImpl.setLocalDirToPreferences((String) newValue, AppPreferences.this);
			operatorManager.remove(OperatorMeta.Operator.LOCAL.name());
			for (OperatorMeta local : accountManager.getOperators(OperatorMeta.Operator.LOCAL)) {
				accountManager.remove(local);
				addAccount(OperatorMeta.Operator.LOCAL);
			}
			return true;
		}
	}

	/**
	 * After a sign-in, adds the operator's account views, as LoginProcessor does for Connect.
	 */
	private class SignInCallback implements UriOperator.GetReadyCallback, UriOperatorAccounts.GetAccountViewsCallback {

		private final UriOperator operator;
		private final boolean dropOperator;

		SignInCallback(UriOperator operator, boolean dropOperator) {
			this.operator = operator;
			this.dropOperator = dropOperator;
		}

		@Override
		public void onSuccess() {
			operator.getAccountsManager().getAccountViews(this);
		}

		@Override
		public void onSuccess(List<OperatorMeta> views) {
			for (OperatorMeta view : views) {
				if (!accountManager.contains(view.getScheme())) {
					accountManager.add(view);
				}
			}
			// The account's root goes into the cache, as LoginProcessor does for Connect, so that
			// the cache answers listings of it with what it holds (items in conflict among them).
			if (operator instanceof UriCacheOperator) {
				((UriCacheOperator) operator).cacheMeta(CacheTable.getRootMeta(operator.getRoot(), operator.getScheme()),
						new LoginProcessor.OnEmptyCacheEvent());
			}
			if (dropOperator) {
				operatorManager.remove(operator);
			}
			refreshAccounts();
		}

		@Override
		public void onLoginFail() {
			operatorManager.remove(operator);
		}

		@Override
		public void onLoginCredentialsRequired() {
			operatorManager.remove(operator);
		}

		@Override
		public void onNoNetwork() {
			operatorManager.remove(operator);
		}

		@Override
		public void onNetworkFailure() {
			onNoNetwork();
		}
	}
}
