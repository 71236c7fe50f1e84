/*
 * Holds app-wide state and helpers as static members: marker and icon lookup tables, display
 * scale, recent colours, temp storages and the user-agent string, plus preference-backed settings
 * and counters, colour, text and filename utilities, and platform checks. prepare sets things up
 * in one pass; initialiseIcons inside it also loads the default texts and builds the marker tables
 * and preloaded bitmaps, skipping the table work once markerMap is filled. The import tables
 * translate foreign marker names into markerMap keys, and iconBitmaps holds one decoded bitmap per
 * markerMap key. getPrivateTempPath and getPublicTempPath need setDefaultFolder to have run first,
 * and getPrilenexUserAgent needs setPrilenexUserAgent first.
 */
package com.prilenex.android.mapping;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.prilenex.android.content.MetaTable;
import com.prilenex.android.manager.persistence.ExposedStorage;
import com.prilenex.android.manager.persistence.LocalStorage;
import com.prilenex.android.manager.persistence.TmpStorageImpl;
import com.prilenex.android.manager.uri.Meta;
import com.prilenex.android.manager.uri.UriOperator;
import com.prilenex.android.manager.uri.UriOperatorManager;
import com.prilenex.android.mapping.models.ImageLoader;
import com.prilenex.android.mapping.models.MapModel;
import com.prilenex.android.mapping.models.NodeModel;
import com.prilenex.android.mapping.models.TaskModel;
import com.prilenex.android.tasks.TasksDto;
import com.prilenex.android.util.Logger;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.SortedSet;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evvonor.R;

public class App {
	/**
	 * Values for fileFormat; getDefaultFileformat parses the stored preference string into one of
	 * these ints, falling back to PRILENEX.
	 */
	public static final int FREEMIND = 0;
	public static final int PRILENEX = 1;
	public static final int XMIND = 2;
	
	/**
	 * Uses the same megabyte unit that getFreespace returns.
	 */
	@SuppressWarnings("boxing")
	public static final long FREE_SPACE_REQUIRED_MB = 10;	//minimum free space in MB
	public static final float DPI_96_CONST = 25.4f;
	
	public static final long SAVE_MESSAGE_THRESHOLD = 1000;
	
	public static Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_8888;
	public static String stylePath = "styles.xml";			// The name of styles.xml file to load.
	/**
	 * Filled lazily by getSafeCanvasBitmap with a 1x1 RGB_565 bitmap, and that same instance is
	 * handed back on every later call.
	 */
	private static Bitmap SAFE_BITMAP_REFERENCE = null;
	public static String debugPath = null;
	public static boolean debug = false;
	public static boolean capitalize = true;
	public static boolean flinger = true;
	public static boolean wordWrap = true;
	public static boolean multiLine = true;
	public static boolean relativePaths = true;
	public static boolean fullscreen = false;
	public static boolean fullscreenIme = true;
	public static boolean menuGateway = true;
	public static boolean volumeZoom = false;
	public static ImageLoader imageLoader = null;
	public static boolean lefty = true;
	public static boolean longPressVibrate = true;
	public static int longPressAction = 1;
	public static int doubleTapAction = 0;
	/**
	 * Read only once, when wrapRE is compiled during class initialisation, so assigning a new
	 * value later does not change how wordWrap splits text.
	 */
	public static int WORDWRAP_LIMIT = 40;
	public static int SHADOW_BORDER = 2;
	public static int convertedNodeCount = 0;
	public static Bitmap noteBitmap = null;
	public static Bitmap missingBitmap = null;
	public static boolean leaveToolbarTipShown = false;
	public static Float initialScale = 1f;					// The value to scale resources by.
	/**
	 * Set from the display density by setDPIScale; it stays 1 until then, so dpiScale returns its
	 * input unchanged before that call.
	 */
	public static float DPI_SCALE = 1f;						// The DPI ratio, CURRENTLY BASED UPON DENSITY.
	/**
	 * Held weakly, so storing a map here does not keep it alive; getCurrentMap returns null once
	 * the map has been collected.
	 */
	private static WeakReference<MapModel> currentMap;
	public static Rect gestureSizePortrait;
	/**
	 * Used as plain lists by addLastColour, with the most recently added colour at the end.
	 */
	public static Stack<Integer> lastTextColours = new Stack<Integer>();
	public static Stack<Integer> lastNodeColours = new Stack<Integer>();
	/**
	 * Each match is up to WORDWRAP_LIMIT characters, then either a non-space character followed by
	 * a hyphen, a space or the end of input, or the end of input alone; pieces therefore end at a
	 * word break and keep the trailing space or hyphen. For example, "one two" is shorter than the
	 * limit, so it matches as a single piece ending at the end of input. The dot does not match
	 * line terminators.
	 */
	private static final Pattern wrapRE =
		Pattern
			.compile(".{0," + WORDWRAP_LIMIT + "}(?:\\S(?:-| |$)|$)");
	public static int fileFormat = PRILENEX;
	public static boolean cloudThreadRunning = false;
	public static boolean quickToolbar = false;
	public static int adTargetPercent = 50;
	/**
	 * trimColours drops an entry only when the size is already above this value before an add, so
	 * a list grows to six: at five nothing is trimmed and the add makes six, and at six the oldest
	 * is removed before the add.
	 */
	private static int MAX_LAST_COLOURS = 5;
	public static int HTTP_TIMEOUT = 1 * 60 * 1000;
	public static int SLOW_API_THRESHOLD = 2000;
	public static NodeModel clipboardNode = null;
	public static HashMap<String,MapModel> mapCache = new HashMap<String, MapModel>();
	
	/**
	 * Shared by prettyDate and uglyDate, so both use the same year-month-day pattern with hyphens,
	 * built with the default locale at class initialisation.
	 */
	@SuppressWarnings("boxing")
	private static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	// -------------------------------------------------------------------------------------------------------------------
	// the keys are marker ids e.g. urn:prilenex:Bomb
	public static LinkedHashMap<String, Integer> markerMap;

	//These are used to allow the import of markers from Prilenex/Freemind/Xmind
	public static HashMap<String, String> mjIconMapping;
	/**
	 * Keys are marker names from the xm import format; values are markerMap keys, either urn ids
	 * or task_priority/task_percentage keys.
	 */
	public static HashMap<String, String> xmMarkerMap;
	public static ArrayList<String> unmappedIcons;				//Icons imported but not yet known.
	public static HashMap<String, String> xmReverseMarkerMapping;
	/**
	 * Same role as xmMarkerMap for the fm format; fmReverseMarkerMap is its inverse, built after
	 * it is filled.
	 */
	public static HashMap<String, String> fmMarkerMap;
	public static HashMap<String, String> fmReverseMarkerMap;
	public static HashMap<String, String> tsIconMapping;

	// -------------------------------------------------------------------------------------------------------------------
	public static HashMap<String,Bitmap> iconBitmaps;

	/**
	 * Decoded together with missingBitmap in initialiseIcons and stays null until then.
	 */
	public static Bitmap IMAGE_NOT_FOUND = null;

	/**
	 * Null until setPrilenexUserAgent runs; getPrilenexUserAgent checks this to decide whether to
	 * throw.
	 */
	private static String 				PRILENEX_USER_AGENT = null;
	
	public static String defaultNodeText;
	/**
	 * Filled from string resources by initialiseText, so they follow the resources' locale at the
	 * time of that call.
	 */
	public static String defaultSubTopicText = "";
	public static String defaultMainTopicText = "";
	
	//Tasks Related
	public static String sendToTaskAssignee = "";
	public static String sendToTaskProject = "";
	public static String sendToTaskStart = "";
	public static String sendToTaskEnd = "";
	public static SortedSet<String> tagCache;
	public static TaskModel taskModel;
	public static ArrayList<TasksDto> tasks = new ArrayList<TasksDto>();
	public static ArrayList<TasksDto> users = new ArrayList<TasksDto>();
	public static ArrayList<TasksDto> projects = new ArrayList<TasksDto>();
	public static final String TASKS_API_URI = "/oauth/cohuman/api";


	/**
	 * Runs on every initialiseIcons call, before the markerMap check there, so these strings are
	 * reloaded even when the icon tables are already built.
	 */
	public static void initialiseText(Context ctx) {
		defaultMainTopicText = ctx.getResources().getString(R.string.map_topic_main_default_text);
		defaultSubTopicText = ctx.getResources().getString(R.string.map_topic_subtopic_default_text);
		
		//Mapping tasks to text
		sendToTaskAssignee = ctx.getResources().getString(R.string.send_to_task_mapping_assignee);
		sendToTaskProject = ctx.getResources().getString(R.string.send_to_task_mapping_project);
		sendToTaskStart = ctx.getResources().getString(R.string.send_to_task_mapping_start);
		sendToTaskEnd = ctx.getResources().getString(R.string.send_to_task_mapping_end);
	}

	/**
	 * Logger gets its context first because setPrilenexUserAgent logs through it. setDefaultFolder
	 * creates the temp storages that getPrivateTempPath and getPublicTempPath read.
	 */
	public static void prepare(Context ctx) {
		Logger.setContext(ctx);
		// Must come before anything that reads markerMap or iconBitmaps; it also reads the
		// TOOLBAR_LEAVE counter from preferences.
		initialiseIcons(ctx);
		setDefaultFolder(ctx);
		App.setDebugBuild(ctx);
		App.setPrilenexUserAgent(ctx);
	}

	public static void initialiseIcons(Context ctx) {
		initialiseText(ctx);
		
		// markerMap is created only after the xm and fm tables have been built, so a filled
		// markerMap means this block has already run and everything inside can be skipped.
		if (markerMap == null || markerMap.size() <= 0) {
			// These two bitmaps are decoded only inside this block, so they stay null until the
			// first full build.
			missingBitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.icon_missing);
			IMAGE_NOT_FOUND = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.image_not_found);

			mjIconMapping = new HashMap<String, String>();
			tsIconMapping = new HashMap<String, String>();
			unmappedIcons = new ArrayList<String>();
			xmMarkerMap = new HashMap<String, String>();
			xmReverseMarkerMapping = new HashMap<String, String>();

			xmMarkerMap.put("smiley-surprise",		"urn:prilenex:SmileyScreaming");
			xmMarkerMap.put("smiley-cry",			"urn:prilenex:SmileySad");
			xmMarkerMap.put("smiley-smile",			"urn:prilenex:SmileyHappy");

			xmMarkerMap.put("priority-1",			"task_priority_1");
			xmMarkerMap.put("priority-2",			"task_priority_2");
			xmMarkerMap.put("priority-3",			"task_priority_3");
			xmMarkerMap.put("priority-4",			"task_priority_4");
			xmMarkerMap.put("priority-5",			"task_priority_5");
			xmMarkerMap.put("priority-6",			"task_priority_6");

			// Only five xm steps exist, so they land on the odd percentage markers 1, 3, 5, 7 and
			// 9; the even ones have no xm name in the reverse map.
			xmMarkerMap.put("task-start",			"task_percentage_1");
			xmMarkerMap.put("task-quarter",			"task_percentage_3");
			xmMarkerMap.put("task-half",			"task_percentage_5");
			xmMarkerMap.put("task-3quar",			"task_percentage_7");
			xmMarkerMap.put("task-done",			"task_percentage_9");

			xmMarkerMap.put("other-bomb",			"urn:prilenex:Bomb");
			xmMarkerMap.put("other-yes",			"urn:prilenex:Check");
			xmMarkerMap.put("other-no",				"urn:prilenex:BrokenConnection");
			xmMarkerMap.put("other-exclam",			"urn:prilenex:ExclamationMark");
			xmMarkerMap.put("other-calendar",		"urn:prilenex:Calendar");
			xmMarkerMap.put("other-question",		"urn:prilenex:QuestionMark");
			xmMarkerMap.put("other-lightbulb",		"urn:prilenex:Lightbulb");
			xmMarkerMap.put("other-clock",			"urn:prilenex:Hourglass");

			//Build reverse mapping:
			for (String currKey : xmMarkerMap.keySet()) {
				xmReverseMarkerMapping.put(xmMarkerMap.get(currKey), currKey);
			}


			//Freemind markerMaps
			fmMarkerMap = new HashMap<String, String>();
			fmReverseMarkerMap = new HashMap<String, String>();

			fmMarkerMap.put("help", 		"urn:prilenex:QuestionMark");
			fmMarkerMap.put("button_ok", 	"urn:prilenex:Check");
			fmMarkerMap.put("button_cancel","urn:prilenex:BrokenConnection");
			fmMarkerMap.put("idea", 		"urn:prilenex:Lightbulb");
			fmMarkerMap.put("messagebox_warning",	"urn:prilenex:ExclamationMark");
			fmMarkerMap.put("stop-sign",	"urn:prilenex:Stop");
			fmMarkerMap.put("smily_bad",	"urn:prilenex:SmileyAngry");
			fmMarkerMap.put("info",			"urn:prilenex:Information");
			fmMarkerMap.put("clanbomber",	"urn:prilenex:Bomb");
			fmMarkerMap.put("gohome",		"urn:prilenex:House");
			fmMarkerMap.put("password",		"urn:prilenex:Key");
			fmMarkerMap.put("xmag",			"urn:prilenex:MagnifyingGlass");
			fmMarkerMap.put("bell",			"urn:prilenex:Emergency");
			fmMarkerMap.put("launch",		"urn:prilenex:Rocket");
			fmMarkerMap.put("stop", 		"urn:prilenex:TrafficLightsRed");

			// The fm format has nine priority levels, so each one maps onto its own task_priority
			// key.
			fmMarkerMap.put("full-1",		"task_priority_1");
			fmMarkerMap.put("full-2",		"task_priority_2");
			fmMarkerMap.put("full-3",		"task_priority_3");
			fmMarkerMap.put("full-4",		"task_priority_4");
			fmMarkerMap.put("full-5",		"task_priority_5");
			fmMarkerMap.put("full-6",		"task_priority_6");
			fmMarkerMap.put("full-7",		"task_priority_7");
			fmMarkerMap.put("full-8",		"task_priority_8");
			fmMarkerMap.put("full-9",		"task_priority_9");

			fmMarkerMap.put("0%",			"task_percentage_1");
			fmMarkerMap.put("25%",			"task_percentage_3");
			fmMarkerMap.put("50%",			"task_percentage_5");
			fmMarkerMap.put("75%",			"task_percentage_7");
			fmMarkerMap.put("100%",			"task_percentage_9");

			fmMarkerMap.put("flag",			"urn:prilenex:FlagRed");
			fmMarkerMap.put("flag-blue",	"urn:prilenex:FlagBlue");
			fmMarkerMap.put("flag-green",	"urn:prilenex:FlagGreen");
			fmMarkerMap.put("flag-black",	"urn:prilenex:FlagBlack");
			fmMarkerMap.put("flag-orange",	"urn:prilenex:FlagOrange");
			fmMarkerMap.put("flag-yellow",	"urn:prilenex:FlagYellow");
			fmMarkerMap.put("flag-pink",	"urn:prilenex:FlagPurple");
			fmMarkerMap.put("Mail",			"urn:prilenex:Email");
			fmMarkerMap.put("clock", 		"urn:prilenex:Clock");
			fmMarkerMap.put("hourglass",	"urn:prilenex:Hourglass");
			fmMarkerMap.put("calendar",		"urn:prilenex:Calendar");
			fmMarkerMap.put("male1",		"urn:prilenex:Resource1");
			fmMarkerMap.put("female1",		"urn:prilenex:Resource2");
			fmMarkerMap.put("ksmiletris",	"urn:prilenex:SmileyHappy");
			fmMarkerMap.put("smiley-neutral",		"urn:prilenex:SmileyNeutral");
			fmMarkerMap.put("smily-bad",	"urn:prilenex:SmileySad");
			fmMarkerMap.put("smiley-angry","urn:prilenex:SmileyAngry");
			fmMarkerMap.put("smiley-oh",	"urn:prilenex:SmileyScreaming");
			fmMarkerMap.put("back",		"urn:prilenex:ArrowLeft");
			fmMarkerMap.put("down",		"urn:prilenex:ArrowDown");
			fmMarkerMap.put("up",		"urn:prilenex:ArrowUp");
			fmMarkerMap.put("forward",	"urn:prilenex:ArrowRight");

			//Now, build the reverse list:
			for (String currKey : fmMarkerMap.keySet()) {
				fmReverseMarkerMap.put(fmMarkerMap.get(currKey), currKey);
			}

			// Maps each marker key to its drawable resource id; the import tables above point into
			// these keys.
			markerMap = new LinkedHashMap<String, Integer>();
			markerMap.put("task_priority_1", R.drawable.task_priority01);
			markerMap.put("task_priority_2", R.drawable.task_priority02);
			markerMap.put("task_priority_3", R.drawable.task_priority03);
			markerMap.put("task_priority_4", R.drawable.task_priority04);
			markerMap.put("task_priority_5", R.drawable.task_priority05);
			markerMap.put("task_priority_6", R.drawable.task_priority06);
			markerMap.put("task_priority_7", R.drawable.task_priority07);
			markerMap.put("task_priority_8", R.drawable.task_priority08);
			markerMap.put("task_priority_9", R.drawable.task_priority09);

			markerMap.put("task_percentage_1", R.drawable.task_percentage_done01);
			markerMap.put("task_percentage_2", R.drawable.task_percentage_done02);
			markerMap.put("task_percentage_3", R.drawable.task_percentage_done03);
			markerMap.put("task_percentage_4", R.drawable.task_percentage_done04);
			markerMap.put("task_percentage_5", R.drawable.task_percentage_done05);
			markerMap.put("task_percentage_6", R.drawable.task_percentage_done06);
			markerMap.put("task_percentage_7", R.drawable.task_percentage_done07);
			markerMap.put("task_percentage_8", R.drawable.task_percentage_done08);
			markerMap.put("task_percentage_9", R.drawable.task_percentage_done09);

			markerMap.put("urn:prilenex:ArrowLeft", 			R.drawable.marker_arrow_left);
			markerMap.put("urn:prilenex:ArrowDown", 			R.drawable.marker_arrow_down);
			markerMap.put("urn:prilenex:ArrowUp", 			R.drawable.marker_arrow_up);
			markerMap.put("urn:prilenex:ArrowRight", 		R.drawable.marker_arrow_right);
			markerMap.put("urn:prilenex:Bomb",		 		R.drawable.marker_bomb);
			markerMap.put("urn:prilenex:Book", 				R.drawable.marker_book);
			markerMap.put("urn:prilenex:BrokenConnection", 	R.drawable.marker_broken_connection);
			markerMap.put("urn:prilenex:Calendar", 			R.drawable.marker_calendar);
			markerMap.put("urn:prilenex:Camera", 			R.drawable.marker_camera);
			markerMap.put("urn:prilenex:Cellphone", 			R.drawable.marker_cellphone);
			markerMap.put("urn:prilenex:Check", 				R.drawable.marker_check);
			markerMap.put("urn:prilenex:Clock", 				R.drawable.marker_clock);
			markerMap.put("urn:prilenex:CoffeeCup", 			R.drawable.marker_coffee_cup);
			markerMap.put("urn:prilenex:Dollar", 			R.drawable.marker_dollar);
			markerMap.put("urn:prilenex:Email", 				R.drawable.marker_email);
			markerMap.put("urn:prilenex:Emergency", 			R.drawable.marker_emergency);
			markerMap.put("urn:prilenex:Euro", 				R.drawable.marker_euro);
			markerMap.put("urn:prilenex:ExclamationMark", 	R.drawable.marker_exclamation_mark);
			markerMap.put("urn:prilenex:Fax", 				R.drawable.marker_fax);
			markerMap.put("urn:prilenex:FlagRed", 			R.drawable.marker_flag_red);
			markerMap.put("urn:prilenex:FlagBlue", 			R.drawable.marker_flag_blue);
			markerMap.put("urn:prilenex:FlagGreen", 			R.drawable.marker_flag_green);
			markerMap.put("urn:prilenex:FlagBlack", 			R.drawable.marker_flag_black);
			markerMap.put("urn:prilenex:FlagOrange", 		R.drawable.marker_flag_orange);
			markerMap.put("urn:prilenex:FlagYellow", 		R.drawable.marker_flag_yellow);
			markerMap.put("urn:prilenex:FlagPurple",			R.drawable.marker_flag_purple);
			markerMap.put("urn:prilenex:Folder", 			R.drawable.marker_folder);
			markerMap.put("urn:prilenex:Glasses", 			R.drawable.marker_glasses);
			markerMap.put("urn:prilenex:Hourglass", 			R.drawable.marker_hourglass);
			markerMap.put("urn:prilenex:House", 				R.drawable.marker_house);
			markerMap.put("urn:prilenex:Information", 		R.drawable.marker_information);
			markerMap.put("urn:prilenex:JudgeHammer", 		R.drawable.marker_judge_hammer);
			markerMap.put("urn:prilenex:Key", 				R.drawable.marker_key);
			markerMap.put("urn:prilenex:Letter", 			R.drawable.marker_letter);
			markerMap.put("urn:prilenex:Lightbulb", 			R.drawable.marker_lightbulb);
			markerMap.put("urn:prilenex:MagnifyingGlass", 	R.drawable.marker_magnifying_glass);
			markerMap.put("urn:prilenex:Mailbox", 			R.drawable.marker_mailbox);
			markerMap.put("urn:prilenex:Marker1", 			R.drawable.marker_marker1);
			markerMap.put("urn:prilenex:Marker2", 			R.drawable.marker_marker2);
			markerMap.put("urn:prilenex:Marker3",	 		R.drawable.marker_marker3);
			markerMap.put("urn:prilenex:Marker4", 			R.drawable.marker_marker4);
			markerMap.put("urn:prilenex:Marker5", 			R.drawable.marker_marker5);
			markerMap.put("urn:prilenex:Marker6", 			R.drawable.marker_marker6);
			markerMap.put("urn:prilenex:Marker7", 			R.drawable.marker_marker7);
			markerMap.put("urn:prilenex:Meeting", 			R.drawable.marker_meeting);
			markerMap.put("urn:prilenex:Megaphone", 			R.drawable.marker_megaphone);
			markerMap.put("urn:prilenex:NoEntry", 			R.drawable.marker_no_entry);
			markerMap.put("urn:prilenex:Note", 				R.drawable.marker_note);
			markerMap.put("urn:prilenex:OnHold", 			R.drawable.marker_on_hold);
			markerMap.put("urn:prilenex:PadlockLocked", 		R.drawable.marker_padlock_locked);
			markerMap.put("urn:prilenex:PadlockUnlocked", 	R.drawable.marker_padlock_unlocked);
			markerMap.put("urn:prilenex:Phone", 				R.drawable.marker_phone);
			markerMap.put("urn:prilenex:QuestionMark", 		R.drawable.marker_question_mark);
			markerMap.put("urn:prilenex:Rolodex", 			R.drawable.marker_rolodex);
			markerMap.put("urn:prilenex:Resource1", 			R.drawable.marker_resource1);
			markerMap.put("urn:prilenex:Resource2", 			R.drawable.marker_resource2);
			markerMap.put("urn:prilenex:Rocket", 			R.drawable.marker_rocket);
			markerMap.put("urn:prilenex:Redo", 				R.drawable.marker_redo);
			markerMap.put("urn:prilenex:Scales", 			R.drawable.marker_scales);
			markerMap.put("urn:prilenex:Stop", 				R.drawable.marker_stop);
			markerMap.put("urn:prilenex:SmileyHappy", 		R.drawable.marker_smiley_happy);
			markerMap.put("urn:prilenex:SmileyNeutral", 		R.drawable.marker_smiley_neutral);
			markerMap.put("urn:prilenex:SmileySad", 			R.drawable.marker_smiley_sad);
			markerMap.put("urn:prilenex:SmileyAngry", 		R.drawable.marker_smiley_angry);
			markerMap.put("urn:prilenex:SmileyScreaming", 	R.drawable.marker_smiley_screaming);
			markerMap.put("urn:prilenex:ThumbsDown", 		R.drawable.marker_thumbs_down);
			markerMap.put("urn:prilenex:ThumbsUp", 			R.drawable.marker_thumbs_up);
			markerMap.put("urn:prilenex:TrafficLightsRed", 	R.drawable.marker_traffic_lights_red);
			markerMap.put("urn:prilenex:TwoEndArrow", 		R.drawable.marker_two_end_arrow);
			markerMap.put("urn:prilenex:TwoFeet", 			R.drawable.marker_two_feet);
			markerMap.put("urn:prilenex:Unknown",			R.drawable.marker_unknown);

			markerMap.put("internal_audio", R.drawable.internal_audio);
			markerMap.put("internal_image", R.drawable.internal_image);
			markerMap.put("internal_mindmap", R.drawable.internal_mindmap);
			//Add mapping with internal tasks here.
			markerMap.put("internal_tasks", R.drawable.internal_tasks);
			markerMap.put("internal_web", R.drawable.page_world);
			// Shares its drawable with urn:prilenex:Email, but gets its own decoded bitmap in
			// iconBitmaps because bitmaps are decoded per key.
			markerMap.put("internal_mail", R.drawable.marker_email);

			// Re-inserting an existing key in a LinkedHashMap replaces the value but keeps the
			// key's original position, so iteration order is unchanged.
			markerMap.put("internal_mindmap", R.drawable.internal_mindmap);
			markerMap.put("internal_hyperlink", R.drawable.internal_hyperlink);
			markerMap.put("internal_note", R.drawable.note);
			markerMap.put("internal_task_dynamic", R.drawable.create_tasks_64x64);
			
			markerMap.put("internal_dynamic_task", R.drawable.internal_dyanmic_task);
			markerMap.put("internal_dynamic_task_changed", R.drawable.internal_dynamic_task_changed);
			markerMap.put("internal_dynamic_task_deleted", R.drawable.internal_dynamic_task_deleted);
			


			/**
			 * Pre-load all of the icons.
			 */
			iconBitmaps = new HashMap<String,Bitmap>();
			// Decodes every marker up front, so rendering can read bitmaps from iconBitmaps by key
			// instead of decoding them on demand.
			for (String currKey : markerMap.keySet()) {
				Integer resId = markerMap.get(currKey);
				iconBitmaps.put(currKey, BitmapFactory.decodeResource(ctx.getResources(), resId));
			}
			
			// The counter is stored under "COUNTER_TOOLBAR_LEAVE"; a stored value of 4 or more
			// sets the flag, and a missing value reads as 0.
			leaveToolbarTipShown = getCounter(ctx, "TOOLBAR_LEAVE") > 3;
		}
	}

	public static void setDefaultFolder(Context ctx) {
		SharedPreferences prefs;
		prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

		// The value defaults to "maps" when the preference is absent.
		String defaultFolder = prefs.getString("defaultFolder", "maps");
		
		if (defaultFolder.trim().length() == 0) {
		}
		
		// Each call replaces both storages with new instances; the exposed one is created with the
		// name "tmp".
		tempStorage = new TmpStorageImpl(ctx);
		exposedTempStorage = new ExposedStorage(ctx, "tmp");
		
	}

	private static LocalStorage tempStorage;
	private static LocalStorage exposedTempStorage;

	/**
	 * Returns the package versionName, or an empty string if the package lookup throws.
	 */
	public static String getVerison(Context ctx) {
		String version = "";
		try {
			PackageManager manager = ctx.getPackageManager();
			PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), 0);
			version = info.versionName;
		} catch (Exception e) {
		}
		return version;
	}

	/**
	 * Returns the package versionCode, or 0 if the package lookup throws.
	 */
	public static int getVerisonCode(Context ctx) {
		int versionCode = 0;
		try {
			PackageManager manager = ctx.getPackageManager();
			PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), 0);
			versionCode = info.versionCode;
		} catch (Exception e) {
		}
		return versionCode;
	}
	
	/**
	 * Throws until prepare has run setPrilenexUserAgent.
	 */
	public static String getPrilenexUserAgent() {
		if (PRILENEX_USER_AGENT == null) {
			throw new RuntimeException("User agent is not initialized");
		}
		return PRILENEX_USER_AGENT;
	}
	
	/**
	 * The four placeholders take version name, version code, language code and SDK level, in that
	 * order.
	 */
	private final static String PRILENEX_USER_AGENT_TEMPLATE = "Prilenex_For_Android/%s.%s (%s, Android_%s)";

	/**
	 * A nonzero level moves a saturated colour (saturation above 0.9) towards full brightness and
	 * other colours towards less saturation at near-full brightness, then clamps both to 0..1.
	 * Example: pure red (0, 1, 1) with level 2 gives value 1.2, clamped to 1, and saturation 0.99.
	 * Example: (200, 0.5, 0.4) with level 2 gives saturation 0.3 and value 0.99. Negative levels
	 * move the other way, and a zero level returns the input untouched.
	 */
	public static int highlight(int colour, int level) {
		if (level != 0) {
			float hsv[] = { 0, 0, 0 };
			Color.colorToHSV(colour, hsv);
			if (hsv[1] > .9f) {
				hsv[2] = hsv[2] + (level * .1f);
				hsv[1] = .99f;
			} else {
				if (hsv[1] != 0 || hsv[2] != 0) {
					hsv[1] = hsv[1] - (level * .1f);
					hsv[2] = .99f;
				}
			}
			if (hsv[1] > 1f)
				hsv[1] = 1f;
			if (hsv[2] > 1f)
				hsv[2] = 1f;
			if (hsv[1] < 0f)
				hsv[1] = 0f;
			if (hsv[2] < 0f)
				hsv[2] = 0f;

			// HSVToColor with no alpha argument produces a fully opaque colour, so any alpha in
			// the input is dropped whenever level is nonzero.
			colour = Color.HSVToColor(hsv);
		}
		return colour;
	}

	/**
	 * A nonzero level rotates the hue back by 90 degrees, wrapping below 0; only whether level is
	 * zero matters, not its size. Example: hue 30 becomes 300 and hue 120 becomes 30.
	 */
	public static int hue(int colour, int level) {
		if (level != 0) {
			float hsv[] = { 0, 0, 0 };
			Color.colorToHSV(colour, hsv);
			if (hsv[0] < 90) {
				hsv[0] = 360 - (90 - hsv[0]);
			} else {
				hsv[0] = hsv[0] - 90;
			}
			colour = Color.HSVToColor(hsv);
		}
		return colour;
	}

	/**
	 * Returns the input with surrounding whitespace trimmed, or null for null.
	 */
	public static String makeXMLSafe(String s) {
		if (s != null) {
			s = s.trim();
		}
		return s;
	}

	/**
	 * Changes only strings longer than one character, and only while the capitalize flag is set;
	 * toUpperCase uses the default locale. A null argument throws NullPointerException.
	 */
	public static String capitalize(String s) {
		if (capitalize && s.length() > 1) {
			String firstLetter = s.substring(0, 1);
			String remainder = s.substring(1);
			firstLetter = firstLetter.toUpperCase();
			s = firstLetter + remainder;
		}
		return s;
	}

	/**
	 * Trims, strips the listed characters, cuts to 64 characters and trims again. Returns null for
	 * an empty input, for a result made only of dots, one that starts with a dot, or one left
	 * empty. Example: "  a/b:c?.mm  " becomes "abc.mm", and "   " becomes null. A null argument
	 * throws NullPointerException.
	 */
	public static String fat32SafeFilename(String s) {
		String ret = null;
		if (s.length() != 0) {
			ret = s.trim();
			for (char bad : new char[] { '/', '\n', '\r', '\t', '\0', '\f',
					'`', '?', '*', '\\', '<', '>', '|', '"', ':' }) {
				ret = ret.replace(Character.toString(bad), "");
			}
			int ln = ret.length();
			if (ln > 64) {
				ret = ret.substring(0, 64).trim();
			}
			if (ret.matches("\\.+")) {
				ret = null;
			} else {
				if (ret.startsWith(".")) {
					ret = null;
				} else {
					if (ret.length() <= 0) {
						ret = null;
					}
				}
			}
		 }
		return ret;
	}

	/**
	 * Tries the sanitised name first, with "file" as the fallback when sanitising yields null. If
	 * that exists, tries basename + 2 + ext up to basename + 511 + ext and returns the first that
	 * does not exist; the numbered candidates are built from the raw basename. Example: "map.mm"
	 * exists and "map2.mm" does not, so "map2.mm" is returned.
	 */
	public static String uniqueFilename(String path, String basename,
			String ext) {
		String fName = basename + ext;

		fName = fat32SafeFilename(fName);
		if (fName == null) {
			fName = "file";
		}
		File f = new File(path, fName);
		if (f.exists()) {
			for (int i = 2; i < 512; i++) {
				fName = basename + i + ext;
				f = new File(path, fName);
				if (!f.exists()) {
					return fName;
				}
			}
			// When every numbered candidate exists, the last one tried, basename + 511 + ext, is
			// returned.
			return fName;
		}
		return fName;
	}

	/**
	 * True only for strongly saturated colours (saturation above 0.9) with value below 0.3. Black
	 * has saturation 0, so it is not reported as dark by this test.
	 */
	public static boolean colourDark(int colour) {
		float hsv[] = { 0, 0, 0 };
		Color.colorToHSV(colour, hsv);
		boolean darkColor = false;
		if (hsv[1] > .9f) {
			if (hsv[2] < .3f) {
				darkColor = true;
			}
		}
		return darkColor;
	}

	/**
	 * True for a hue strictly between 40 and 200 with value above 0.8, or for any colour with
	 * saturation below 0.6 and value above 0.92. Example: white (0, 0, 1) and yellow (60, 1, 1)
	 * are light; pure blue (240, 1, 1) is not.
	 */
	public static boolean colourLight(int colour) {
		float hsv[] = { 0, 0, 0 };
		Color.colorToHSV(colour, hsv);
		boolean lightColor = false;
		if ((hsv[0] > 40 && hsv[0] < 200) && (hsv[2] > .8f)) {
			lightColor = true;
		} else {
			if ((hsv[1] < .6f) && (hsv[2] > .92f)) {
				lightColor = true;
			}
		}
		return lightColor;
	}


	/**
	 * JA parses successfully here but has no case in getPrilenexLang, so it falls to the default
	 * branch.
	 */
	private enum LOCALE_CODE {EN, FR, JA, DE}

	public static void setLocale(Context baseContext) {
		SharedPreferences prefs;
		prefs = PreferenceManager.getDefaultSharedPreferences(baseContext);
		try {
			// The preference defaults to "default", which setLocale(String, Context) skips; any
			// exception is printed and swallowed.
			String loc = prefs.getString("locale", "default");
			setLocale(loc, baseContext);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the language code plus "_" and the variant when a variant is set; the country is not
	 * included, so a default locale of en_US gives "en". The result reflects any default set
	 * earlier by setLocale.
	 */
	public static String getLocalePrefix(Context ctx) {
		String localePrefix = "";
		try {
			Locale locale = Locale.getDefault();
			localePrefix = locale.getLanguage();

			String variant = locale.getVariant();
			if (variant != null && variant.length() > 0) {
				localePrefix += "_" + variant;
			}
		} catch (Exception e){
			e.printStackTrace();
		}
		return localePrefix;
	}
	/**
	 * Will translate the given locale code
	 * to a="lang" for prilenex export.
	 *
	 * Any unsupported translation will be returned as ENU
	 * @param localeCode
	 * @return
	 */
	public static String getPrilenexLang(String localeCode) {
		// Example: "fr" becomes "FR", matches FR and returns "FRE". Example: "ja" matches JA and
		// falls to the default, "ENU". Example: "en_XYZ" fails valueOf, keeps EN and returns
		// "ENU".
		String output = "ENU";

		if (localeCode == null) {
			return output;
		}

		localeCode = localeCode.toUpperCase();

		LOCALE_CODE code = LOCALE_CODE.EN;
		try {
			code = LOCALE_CODE.valueOf(localeCode);
		} catch (IllegalArgumentException e) {
			// ignore
		}

		switch (code){
			case EN:
				output = "ENU";
				break;
			case FR:
				output = "FRE";
				break;
			case DE:
				output = "GER";
				break;
			default:
				output = "ENU";
				break;
		}
		return output;
	}
	/**
	 * Throws NullPointerException until setDefaultFolder has created tempStorage.
	 */
	public static String getPrivateTempPath() {
		return tempStorage.getPath().getPath();
	}
	
	public static String getPublicTempPath() {
		// Creates the directory tree on demand before returning its path.
		File file = new File(exposedTempStorage.getPath().getPath());
		if (!file.exists()) {
			file.mkdirs();
		}
		return file.getPath();
	}

	public static boolean supportsLargeHeap() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}
	
	private static void setLocale(String loc, Context baseContext) {
		// The locale is applied only if loc matches, ignoring case, one of the
		// preferences_languages_values entries and is not "default".
		ArrayList<String> locales = new ArrayList<String>(Arrays.asList(baseContext.getResources().getStringArray(R.array.preferences_languages_values)));
		boolean hasLocale = false;
		for (String l : locales) {
			if (l.toLowerCase().equals(loc.toLowerCase())) {
				hasLocale = true;
				break;
			}
		}
		if (hasLocale && !loc.toLowerCase().equals("default")) {
			// "pt_BR" builds Locale("pt", "BR"); a value without "_" such as "fr" builds a
			// language-only locale; parts after the second are ignored.
			String[] bits = loc.split("_");
			Locale locale = null;
			if (bits.length > 1) {
				String lang = bits[0];
				String country = bits[1];					
				locale = new Locale(lang, country);
			}else{
				locale = new Locale(loc);
			}
			// Sets the process default locale and also pushes it into the resources'
			// configuration, so later string lookups use the new language.
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			baseContext.getResources().updateConfiguration(config, baseContext.getResources().getDisplayMetrics());
		}		
	}

	/**
	 * Scale and round an integer by the DPI scale.
	 * @param x
	 * @return
	 */
	public static int dpiScale(int x){
		// Example: with DPI_SCALE 1.5, 10 becomes 15 and 7 becomes 10.5, rounded to 11.
		return Math.round(((float)x) * DPI_SCALE);
	}
	
	public static int scale(int x, float y){
		return Math.round(((float)x) * y);
	}

	
	/**
	 * Configure the DPI_SCALE value from context.
	 * @param ctx
	 */
	public static void setDPIScale(Context ctx){
		// Get a display metric to determine DPI
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        // Until this runs, isLdpi and isMdpi compare against the default of 1.
        DPI_SCALE = metrics.density;
	}
	
	
	/**
	 * Will check if SD card is mounted and available
	 * @return true if present, false if not
	 */
	public static boolean isSdPresent() {
		return android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
	}

	public static boolean isLdpi(){
		// Exact float comparisons; they hold only when density equals exactly 0.75 or 1.0.
		return DPI_SCALE == 0.75f;
	}
	public static boolean isMdpi(){
		return DPI_SCALE == 1.0f;
	}
	
	/**
	 * Null or empty input returns a one-element array holding an empty string.
	 */
	public static String[] wordWrap(String str) {
		if (str == null)
			return new String[]{""};

		if (str.length() == 0)
			return new String[]{""};

		List<String> list = new LinkedList<String>();

		Matcher m = wrapRE.matcher(str);
		while (m.find()) {
			// Drops whitespace-only matches, including the empty match the pattern finds at the
			// end of input.
			if (m.group().trim().length() > 0) {
				list.add(m.group());
			}
		}
			

		return list.toArray(new String[list.size()]);
	}
	
	/**
	 * Attempt to detect and line-break this string.
	 * @return - Array of string fragments by "\r" or "\n"
	 */
	public static String[] lineBreak(String str)
	{
		// Splits on carriage returns first and falls back to line feeds only when no "\r" produced
		// a split. Example: "a\r\nb" gives "a" and "\nb", because the line feed stays in the
		// second piece. Trailing empty pieces are dropped by split, and a null argument throws
		// NullPointerException.
		String[] result = str.split("\r");
		
		if (result.length == 1)		// Mac?
		{
			result = str.split("\n");
		}
		
		return result;
	}
	
	/**
	 * Tells whether the pre API-8 style of fixed width dialog is required. 
	 * @return True if the pre Froyo style of dialog is require and false otherwise.
	 */
	public static boolean dialogWidthFix() {
		return Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1;
	}

	/**
	 * Tells whether multiple touch is supported or not.
	 * 
	 * @return True is multiple touch is supported and false otherwise.
	 */
	public static boolean supportsMT() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR;
	}

	/**
	 * Tells whether getTextContent is supported or not.
	 * 
	 * @return True if supported or false if not supported.
	 */
	public static boolean supportsGetTextContent()
	{
		// supportsXmlTransform and supportsFixedLinearLayouts use this same Froyo threshold.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}

	/**
	 * Tells whether XML Transformer is supported or not.
	 * 
	 * @return True if supported or false if not supported.
	 */
	public static boolean supportsXmlTransform()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}

	/**
	 * Tells whether accounts are supported or not.
	 * 
	 * @return True if supported or false if not supported.
	 */
	public static boolean supportsAccounts()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR;
	}

  public static boolean supportsDisableCalenderView()
  {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
  }
	
	public static boolean hasActionbar(){
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB;
	}
	public static void addTextLastColour(int colour){
		addLastColour(lastTextColours, colour);
	}
	public static void addNodeLastColour(int colour){
		addLastColour(lastNodeColours, colour);
	}
	/**
	 * Trims first, then removes any existing copy so the colour appears once, then appends,
	 * leaving the newest colour at the end. indexOf is used because remove with a plain int
	 * argument would pick the remove-by-index overload.
	 */
	private static void addLastColour(List<Integer> lastColours, int colour){
		trimColours(lastColours);
		if (lastColours.contains(colour)){
			lastColours.remove(lastColours.indexOf(colour));
		}
		lastColours.add(colour);
	}
	/**
	 * Removes at most one entry per call, the oldest at index 0.
	 */
	private static void trimColours(List<Integer> colourList){
		if (colourList.size() > MAX_LAST_COLOURS){
			colourList.remove(0);
		}
	}
	public static void setNodeLastColours(String colours){
		setColoursFromString(lastNodeColours, colours);
	}
	public static void setTextLastColours(String colours){
		setColoursFromString(lastTextColours, colours);
	}
	/**
	 * Parses colon-separated decimal integers, for example "-65536:-16776961" gives two entries;
	 * tokens that fail to parse are skipped. A null string leaves the list untouched, and the list
	 * is cleared before parsing, with no trim to MAX_LAST_COLOURS.
	 */
	private static void setColoursFromString(List<Integer> list, String colourString){
		if(colourString != null){
			String[] colours = colourString.split(":");
			list.clear();
			for(String colour:colours){
				try{
					list.add(new Integer(colour));
				}catch(NumberFormatException e) {
					// format not correct.
				}
			}
		}
	}
	
	/**
	 * Example: elements 1, 2, 3 with "," give "1,2,3"; an empty collection gives an empty string.
	 */
	public static String join(Collection<?> s, String delimiter) {
		StringBuffer buffer = new StringBuffer();
		Iterator<?> iter = s.iterator();
		while (iter.hasNext()) {
			buffer.append(iter.next());
			if (iter.hasNext()) {
				buffer.append(delimiter);
			}
		}
		return buffer.toString();
	}
	
	public static String uriJoin(Collection<String> s, String delimiter) {
		StringBuffer buffer = new StringBuffer();
		Iterator<String> iter = s.iterator();
		while (iter.hasNext()) {
			// Each element is percent-encoded by Uri.encode, but the delimiter is appended as is.
			// Example: "a b" and "c/d" joined with "/" give "a%20b/c%2Fd".
			buffer.append(Uri.encode(iter.next()));
			if (iter.hasNext()) {
				buffer.append(delimiter);
			}
		}
		return buffer.toString();
	}
	
	public static void quickVibrate(Context ctx){
		// Durations passed to vibrate are in milliseconds: 50 here and 10 for slightVibrate.
		App.vibrate(ctx, 50);
	}
	public static void slightVibrate(Context ctx){
		App.vibrate(ctx, 10);
	}
	
	private static void vibrate(Context ctx, int duration){
		Vibrator v = null;
		// Does nothing unless longPressVibrate is set.
		if (App.longPressVibrate){
			v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(duration);
		}
	}
	
	/**
	 * How near was this touch event to a collideable object?
	 * @param rect Area touched
	 * @param x x co-ordinate touched
	 * @param y y co-ordinate touched
	 * @param fatFinger Width around touched considered near
	 * @return
	 */
	public static double nearCollision(Rect rect, int x, int y, int fatFinger) {
		if (rect == null)
			return 99999;
		
		int centerX = rect.centerX();
		int centerY = rect.centerY();

		// Returns the straight-line distance from the touch to the rectangle's centre. Example:
		// rect (0, 0, 10, 10) has centre (5, 5), and a touch at (8, 9) gives hypot(3, 4) = 5. A
		// null rect returns 99999.
		return Math.hypot((double)(x-centerX), (double)(y-centerY));
	}
	public static String removeLineReturns(String src){
		if (src == null)
			return null;
		
		// Replacing "\r\n" before the single characters turns each Windows line ending into one
		// space rather than two.
		src = src.replaceAll("\r\n", " ");
		src = src.replaceAll("\r", " ");
		return src.replaceAll("\n", " ");
	}

	/**
	 * True only when this is the net.evvonor.license package and it is signed with the same
	 * signature as net.evvonor.
	 */
	public static boolean isCoexisting(Context rootContext){
		String ts = "net.evvonor";
		String tsp = ts + ".license";
		boolean isPro = rootContext.getApplicationContext().getPackageName().equals(tsp);
		PackageManager pkgMgr = rootContext.getPackageManager();
		if (isPro){
			// checkSignatures compares the running package with the base package, and only
			// SIGNATURE_MATCH counts.
			int sigMatch = pkgMgr.checkSignatures(rootContext.getApplicationContext().getPackageName(), ts);
			if (sigMatch == PackageManager.SIGNATURE_MATCH)
				return true;
		}
		return false;
	}
	
	public static void setCurrentMap(MapModel map){
		// A null argument clears the reference rather than wrapping null.
		if (map == null)
			currentMap = null;
		else
			currentMap = new WeakReference<MapModel>(map); 
	}
	
	public static MapModel getCurrentMap(){
		return currentMap == null ? null : currentMap.get();
	}
	
	/**
	 * The preference is stored as a string. If it holds another type, the default of PRILENEX ("1")
	 * is used. A stored value that is not a number throws NumberFormatException.
	 */
	public static int getDefaultFileformat(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String sFileFormat = new Integer(App.PRILENEX).toString();
		try {
			sFileFormat = prefs.getString("defaultFileFormat", sFileFormat);
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
		// Parses the stored or default string into one of the file format ints.
		return new Integer(sFileFormat).intValue();
	}

	/**
	 * Returns canWrite for an existing file; otherwise tries to create an empty file and returns
	 * false if that throws IOException. A file created here stays on disk.
	 */
	public static boolean canWrite(File file) {
		if (file.exists()){
			return file.canWrite();
		}
		try {
			file.createNewFile();
		} catch (IOException e) {
			return false;
		}
		return file.canWrite();
	}

	public static String nl2br(String text) {
		if (text == null)
			return null;
		
		// Line feeds are replaced first, so "\r\n" becomes "<br/><br/>".
		text = text.replace("\n", "<br/>");
		return text.replace("\r", "<br/>");
	}
	
	/**
	 * Replaces only the angle brackets; the replacement text contains neither bracket, so the
	 * order of the two calls does not matter. Example: "a<b>" becomes "a&lt;b&gt;".
	 */
	public static String partialEscapeHtml(String text){
		if (text == null)
			return null;
		
		text = text.replace(">", "&gt;");
		return text.replace("<", "&lt;");
	}

  public static String truncateText(String text){
    if (text == null){
      return null;
    }
    // Strings of up to 16 characters are returned unchanged; longer ones keep their first 15
    // characters plus "..", giving 17. Example: a 20-character title becomes 17 characters.
    if (text.length() > 16){
      text = text.substring(0, 15) + "..";
    }
    return text;
  }

	/**
	 * Prepended to each counter name so counters get their own keys in the default preferences.
	 */
	private static final String COUNTER_PREFIX = "COUNTER_";

	public static int getCounter(Context ctx, String counterName){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// A counter that has never been set reads as 0.
		return prefs.getInt(COUNTER_PREFIX + counterName, 0);
	}

	public static void setCounter(Context ctx, String counterName, int value){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(COUNTER_PREFIX + counterName, value);
		// commit writes synchronously, so a getCounter call straight after sees the new value.
		editor.commit();
	}

	public static boolean defaultFolderValid() { return false; }

	public static boolean saveFolderExists() { return false; }

	public static void goStrict() { }


	/**
	 * Compares the path with the "last_save_dir" preference written by setLastWorkingDir, ignoring
	 * case; false when either is null.
	 */
	public static boolean hasRunFromPathBefore(String path, Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		String lastSaveDir = prefs.getString("last_save_dir", null);
		if (lastSaveDir == null || path == null)
			return false;
		
		return lastSaveDir.toLowerCase().equals(path.toLowerCase());
	}

	/**
	 * Record the last working directory into pref store.
	 * @param path
	 * @param ctx
	 */
	public static void setLastWorkingDir(String path, Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("last_save_dir", path);
		edit.commit();
	}

  public static boolean doAnimations(Context ctx) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    // The animation preference defaults to true when absent.
    return prefs.getBoolean("tanimation", true);
  }

	public static Bitmap getSafeCanvasBitmap() {
		if (SAFE_BITMAP_REFERENCE == null) {
			SAFE_BITMAP_REFERENCE = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
		}
		return SAFE_BITMAP_REFERENCE;
	}

  public static String prettyDate(Date date)
  {
    return dateFormat.format(date);
  }

  /**
   * Returns null and prints the stack trace when the text does not parse. DateFormat.parse reads
   * from the start of the string and can ignore trailing text, and SimpleDateFormat is lenient by
   * default, so out-of-range fields roll over.
   */
  public static Date uglyDate(String date)
  {
    Date result = null;
    try
    {
      result = dateFormat.parse(date);
    }
    catch (ParseException e)
    {
      e.printStackTrace();
    }

    return result;
  }

  public static boolean hasCamera(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}

	
	public static Bitmap getAsGrayScale(int drawableId, Context context){
		Resources resources = context.getResources();
		// The drawable must be a BitmapDrawable, otherwise the cast below throws
		// ClassCastException.
		Drawable drawable = resources.getDrawable(drawableId);
		
		Bitmap colorBitmap = ((BitmapDrawable) drawable).getBitmap();
		Bitmap grayscaleBitmap = Bitmap.createBitmap(
				colorBitmap.getWidth(),
				colorBitmap.getHeight(),
				Bitmap.Config.ARGB_8888);
		
		Canvas c = new Canvas(grayscaleBitmap);
		Paint paint = new Paint();
		ColorMatrix cm = new ColorMatrix();
		// Saturation 0 removes all colour, and the paint alpha of 160 out of 255 draws the result
		// partly transparent on a new ARGB_8888 bitmap of the same size.
		cm.setSaturation(0);
		ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
		paint.setColorFilter(f);
		paint.setAlpha(160);
		c.drawBitmap(colorBitmap, 0, 0, paint);
		
		return grayscaleBitmap;
	}
	
	/**
	 * Quick helper call to get the density of the context*
	 * @param ctx
	 * @return
	 */
	public static float getDensity(Context ctx){
		return ctx.getResources().getDisplayMetrics().density;
	}

	public static boolean supportsFixedLinearLayouts() {
		return supportsXmlTransform();
	}

	/**
	 * Returns the asset's lines joined with "\n", each line including the last followed by a
	 * newline; returns an empty string if opening or reading throws IOException. The reader is
	 * closed in finally on both paths.
	 */
	public static CharSequence readAsset(Context ctx, String name){
		
		BufferedReader reader = null;
		
		try {
			reader = new BufferedReader(new InputStreamReader(ctx.getAssets().open(name)));
	
			StringBuilder sb = new StringBuilder();
			String thisLine;
		
			while ((thisLine = reader.readLine()) != null) {
				sb.append(thisLine).append('\n');
			}
			
			return sb;
			
		} catch (IOException e) {
			return "";
		} finally {
			closeStream(reader);
		}
		
	}
  
  /**
   * A null stream is ignored and IOException from close is swallowed.
   */
  private static void closeStream(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// No close for you!
			}
		}
	}

  public static boolean wifiSyncOnly(Context context) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    // The key is spelled "clould_wifi_only"; it must match the preference definition exactly.
    // Defaults to false.
    return prefs.getBoolean("clould_wifi_only", false);
  }

  /**
   * Counts a Wi-Fi network that is still connecting as on Wi-Fi; onWifi instead checks whether the
   * Wi-Fi connection reports a nonzero IP address.
   */
  public static boolean isOnWifi(Context context) {
    ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    return info.isConnectedOrConnecting();
  }

  public static boolean onWifi(Context context) {
    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
    return wifiInfo.getIpAddress() != 0;
  }
  
  private static void setDebugBuild(Context context){
	try {
		PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		int flags = packageInfo.applicationInfo.flags;
		// The flag comes from the installed package's manifest, so debug follows the build type; a
		// failed package lookup leaves debug false.
		if ((flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
		   debug = true;
		} else{
			debug = false;
		}
	} catch (PackageManager.NameNotFoundException e) {
		e.printStackTrace();
		debug = false;
	}
  }

	/**
	 * Reports available space on the data directory in whole megabytes, rounded down. The long
	 * cast before multiplying keeps blocks times block size from overflowing int. Example: 5000
	 * blocks of 4096 bytes give 20,480,000 bytes, which is 19 MB. On failure -1 divided by 1048576
	 * is 0 in long division, so 0 is returned.
	 */
	public static long getFreespace() {
		long freeSpaceBytes = -1;
		long memUnit = 1024 * 1024;
		StatFs stat;
		try {
			stat = new StatFs(Environment.getDataDirectory().getPath());
            freeSpaceBytes = (long) stat.getAvailableBlocks()
						* stat.getBlockSize();
		} catch (Exception e) {
			Logger.log("App", "Get free space", e);
			e.printStackTrace();
		}
		return freeSpaceBytes / memUnit;
	}

	/**
	 * Looks only at operators whose type name, lower-cased, starts with "connect". For each, it
	 * queries the meta table by the operator's root uri, skips operators with no row, and returns
	 * true for the first whose vetoes do not contain "createFolder"; false when none qualify.
	 */
	public static boolean hasPayingConnectCustomer(UriOperatorManager operatorManager, Context context) {
		Collection<UriOperator> ops = operatorManager.getAll();
		for (UriOperator operator : ops) {
			if (!operator.getOperatorType().name().toLowerCase().startsWith("connect")) {
				continue;
			}
			Uri root = operator.getRoot();
			String where = "uri=?";
			String[] args = new String[]{root.toString()};
	
			Cursor cursor = context.getContentResolver().query(
					MetaTable.CONTENT_URI, MetaTable.Columns.QUERY_COLUMNS, where,
					args, null);
	
			if (!cursor.moveToFirst()){
				continue;
			}
			Meta item = MetaTable.getMeta(cursor);
			if (!item.getVetos().contains("createFolder")){
				return true;
			}
		}
		return false;
	}
	/**
	 * lcStrVal holds the lower-case text for each type.
	 */
	public enum TasksItemDtoType { PROJECT("project"), TASK("task"), USER("user");
		public String lcStrVal = "";
		TasksItemDtoType(String s){  lcStrVal = s; }
	}
	/**
	 * Builds the agent string from the template. For example, version 3.2, code 45, language ENU
	 * and SDK 10 give "Prilenex_For_Android/3.2.45 (ENU, Android_10)".
	 */
	@SuppressWarnings("boxing")
	private static void setPrilenexUserAgent(Context context) {
		
		String humanVersion 	= getVerison(context);
		int versionCode			= getVerisonCode(context);
		String locale			= getLocalePrefix(context);
		String prilenexLanguage	= getPrilenexLang(locale);
		int sdkVersion			= Build.VERSION.SDK_INT;
		// The field is assigned before logging, so the log line shows the new value.
		App.PRILENEX_USER_AGENT 	= String.format(PRILENEX_USER_AGENT_TEMPLATE, humanVersion, versionCode, prilenexLanguage, sdkVersion);
		Logger.log("UserAgent", String.format("Set to: %s", PRILENEX_USER_AGENT));
	}

	/**
	 * Uses the same parts as the user agent with a shorter template. Example: version 3.2, code
	 * 45, language ENU and SDK 10 give "3.2.45 (ENU 10)".
	 */
	@SuppressWarnings("boxing")
	public static String getHumanVersion(Context context){
		
		String humanVersion 	= getVerison(context);
		int versionCode			= getVerisonCode(context);
		String locale			= getLocalePrefix(context);
		String prilenexLanguage	= getPrilenexLang(locale);
		int sdkVersion			= Build.VERSION.SDK_INT;
		final String template 	= "%s.%s (%s %s)";
		return String.format(template, humanVersion, versionCode, prilenexLanguage, sdkVersion);
	}

	public static String getHelpUrl(Context context) {
		// The help_url resource is a format string taking the language code, then the version
		// name.
		String helpUrl = context.getString(R.string.help_url);
		String lang = getPrilenexLang(getLocalePrefix(context));
		String version = getVerison(context);
    return String.format(helpUrl, lang, version);
	}

	public static String getChangeLogUrl(Context context) {
		String helpUrl = context.getString(R.string.changelog_url);
		// Uses only the first two dot-separated parts of the version name, and maps the language
		// codes ENU, GER and FRE to "en", "de" and "fr". Example: version "3.2.1" under a French
		// locale gives the arguments "fr", "3", "2".
		String versions[] = getVerison(context).split("\\.");
		String lang = getPrilenexLang(getLocalePrefix(context));
		if(lang.equalsIgnoreCase("enu")) lang = "en";
		if(lang.equalsIgnoreCase("ger")) lang = "de";
		if(lang.equalsIgnoreCase("fre")) lang = "fr";
	    return String.format(helpUrl, lang, versions[0], versions[1]);
	}

}
