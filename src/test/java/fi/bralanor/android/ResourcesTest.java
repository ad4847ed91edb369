/*
 * Robolectric tests hold the app's resources to what its code expects. Each entry of LAYOUTS is
 * inflated with the application theme, and each listed id must exist and be an instance of the
 * listed type. Every file in the layout directory must have an entry. Layouts in SCREENS must have
 * their android:onClick handlers as public methods on each listed activity. Two menus must hold
 * exactly the listed items, each with a title. The expectations live in space-separated strings
 * that the tests split, and the helpers viewId, field and viewClass turn names into R constants
 * and classes by reflection, so a missing name fails with an exception instead of a lookup miss.
 */
package fi.bralanor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RemoteViews;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.MenuInflater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Every layout and menu the code names inflates with the app's theme and holds the views the code
 * looks up, of the types it casts them to.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

	/** layout, then Type=id,id groups; "." is the root, "android:x" a platform id. */
	private static final String[] LAYOUTS = {
		"aboutapp Button=btn_email_sign_in,btn_mobi_go,btn_switch_form EditText=et_email_addr,et_email_password,et_mobi_code TextView=tv_email_guide,tv_mobi_guide,tv_switch_form View=grp_btn_email_sign_in,grp_email_sign_in,grp_mobi_sign_in",
		"action_item LinearLayout=. ImageView=icon TextView=title",
		"activationcode View=actcodeRoot,loginMsg,msg2 EditText=activationCode1,activationCode2 Button=cont TextView=msg1,nav_bar_summary SurfaceView=preview ViewGroup=previewLayout",
		"adaptor_content CheckBox=checkbox_notify TextView=label,label_row_tagline",
		"add_device_row",
		"addwifi EditText=apname,passphrase Button=setButton CheckBox=showPassphrase",
		"app_rater Button=dontshow,rate,remind View=text",
		"app_survey Button=btnDontshow,btnRemind,btnTakeSurvey",
		"app_widget View=app_widget_id TextView=uploadingInSummary,uploadingOutSummary,uploadSummary ImageView=widgetImage",
		"auth EditText=loginField,passwordField TextView=nav_bar_summary View=needAcctView",
		"basic_list_item TextView=item_name",
		"card_list ListView=itemListView TextView=nav_bar_summary",
		"createacct CheckBox=acceptEulaCheckbox TextView=acceptEulaText,nav_bar_summary,loginField,passwordField Button=createAcctBtn",
		"database Button=clearDatabase ListView=android:list",
		"daygrid GridView=daygrid",
		"dayitem TextView=day fi.bralanor.android.components.OverlayImageView=image",
		"db_row TextView=toptext",
		"details_ap ImageButton=button",
		"devices View=direct_mode_container TextView=direct_mode_network_name,direct_mode_password ListView=itemListView",
		"email_dialog EditText=notify_email_value",
		"exifinfo_item LinearLayout=. TextView=title,value",
		"eyefi_spinner_dropdown_item TextView=.",
		"help WebView=webview",
		"help_activity",
		"home GridView=home_grid",
		"home_icon ImageView=icon_image TextView=icon_text",
		"item_row CheckBox=item_row_checkbox TextView=item_row_firm_ver,item_row_name,item_row_tagline",
		"item_row_disable CheckBox=item_row_checkbox TextView=item_row_firm_ver,item_row_name,item_row_tagline",
		"list_of_items ListView=itemListView TextView=nav_bar_summary",
		"mobi_setup_dialog EditText=mobiKey TextView=mobiKeyError Button=primaryBtn,secondaryBtn",
		"more_item TextView=.",
		"more_list ListView=list",
		"next_steps",
		"notify_progress_bar TextView=headline,status_text ProgressBar=progress_bar ImageView=status_icon",
		"offline Button=offlineButton",
		"popup ViewGroup=.,tracks ImageView=arrow_down,arrow_up ScrollView=scroller",
		"preview ImageView=preview ProgressBar=progress TextView=progress_dnld",
		"profile_eyefiview_row LinearLayout=. CheckBox=profile_check ImageView=profile_help_image TextView=profile_id,profile_name,profile_privacy",
		"profile_row RadioButton=profile_check ImageView=profile_help_image TextView=profile_id,profile_name,profile_privacy",
		"profile_row_separator TextView=separator_name",
		"queuelist TextView=nav_bar_summary,no_uploads ListView=queueList",
		"queuelist_item TextView=extra_text,filesize,headline,status_text ProgressBar=progress_bar fi.bralanor.android.components.OverlayImageView=thumb",
		"recover_password TextView=nav_bar_summary EditText=recoverField",
		"registration Button=continueButton ListView=itemListView TextView=nav_bar_summary",
		"reset TextView=nav_bar_summary",
		"seekbar_layout TextView=max,min,android:message SeekBar=seekBar1",
		"seekbar_preference ViewGroup=. TextView=max,min,value SeekBar=seekBar1",
		"service_list TextView=no_services ListView=serviceList",
		"service_row TextView=serviceName",
		"settings_ap ImageButton=button",
		"share_link",
		"share_online ListView=selection_list,selection_list_eyeview Button=upload",
		"shareinfo ViewGroup=addDescGroup,addSetGroup,addTagsGroup,photoSizeGroup View=cancel,publish EditText=description,setname,tags TextView=nav_bar_summary,privacyLabel Spinner=photosize_spinner,privacy_spinner",
		"show_settings_layout RelativeLayout=addDescGroup,addTagsGroup,notification,notification_email,notification_sms"
			+ " TextView=additional_text_eye,additional_text_geo,categoryLabel,endless_memory_value,media_device_name,media_device_tag,media_profile_name,media_profile_tag,photoSizeLabel,privacyLabel,profileName,public_network_value,relayed_transfer_value,selective_transfer_tag,selective_transfer_value"
			+ " LinearLayout=addSetGroup,categoryGroup,extra_settings_layout,layout2,layout_eye,layout_geo,media_layout1,media_profile_spinner,notification_add,notification_verify,photoSizeGroup,privacyGroup,subscriberLayout,transfer_mode_layout,upload_settings_layout"
			+ " Button=button_add_email,button_add_sms,button_cancel,button_verify View=cancel,save"
			+ " ImageView=category_dotted,photosize_dotted,privacy_dotted,setgroup_dotted,tags_dotted,upload_settings_maximize,upload_settings_minimize"
			+ " Spinner=category_spinner,notify_type,online_profile_raw1,online_profile_values1,online_profile_videos1,photosize_spinner,privacy_spinner"
			+ " CheckBox=checkbox_desc,checkbox_eye,checkbox_geo,checkbox_tags EditText=description,notify_email_value,notify_sms_value,notify_verify_value,setname,tags ListView=ListView1",
		"sms_dialog Spinner=notify_sms_type EditText=notify_sms_value",
		"spinner_item TextView=.",
		"status_ap ImageButton=button",
		"upload GridView=gallery ImageButton=share ViewGroup=SlidingDrawer ImageView=rximage,directModeIcon TextView=filename,status ProgressBar=progress",
		"view_image_pager View=anchorView,infoView TextView=imageDateTaken,imageDestination,imageTitle ImageButton=imageGeo,playme ViewGroup=imageGeoIcon,navbarRoot fi.bralanor.android.components.EyeFiViewPager=pager",
		"viewimage2 fi.bralanor.android.components.SlideImageView=vimage",
		"viewselect TextView=info,nav_bar_summary",
		"viewslider View=anchorView,infoView,share TextView=imageDateTaken,imageDestination,imageTitle,navtitle ImageButton=imageGeo,playme ViewGroup=imageGeoIcon,navbarRoot,viewroot ViewFlipper=viewflipper",
		"webauth WebView=webview",
		"wifilist ListView=aplist Button=android:empty",
		"wifilist_item TextView=apname,bssid,security",
		"wifisel ListView=aplist",
		"wifiselect_item TextView=.",
	};

	/** layouts with android:onClick handlers, and the screens that show them */
	private static final String[] SCREENS = {
		"activationcode AddDeviceActivity,CreateAccountActivity",
		"auth AuthActivity",
		"createacct CreateAccountActivity",
		"devices DevicesActivity",
		"next_steps NextStepsActivity",
		"offline ShareOnlineActivity,ShareOptionsActivity,ShareLinkActivity,CardListSettingsActivity,RegistrationActivity,DevicesActivity",
		"recover_password RecoverPasswordActivity",
		"registration RegistrationActivity",
		"reset ResetActivity",
		"share_online ShareOnlineActivity",
		"show_settings_layout ShowSettingsActivity",
		"viewselect ViewSetupActivity",
	};

	/**
	 * These two layouts go through RemoteViews, which only accepts view classes allowed in widgets
	 * and notifications, so a layout that inflates in an activity can still fail here.
	 */
	private static final Set<String> REMOTE_VIEWS = new HashSet<String>(java.util.Arrays.asList("app_widget", "notify_progress_bar"));

	/**
	 * JUnit makes a new instance for each test method, so these fields are set again for every
	 * test.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The theme comes from the manifest's application entry, so theme attributes in the layouts
	 * resolve as they would on the app's screens.
	 */
	private final Context themed = new ContextThemeWrapper(app, app.getApplicationInfo().theme);

	@Test
	public void everyLayoutInflatesWithTheViewsTheCodeLooksUp() throws Exception {
		// The names collected here are later compared with the files on disk, so a new layout
		// without an entry fails the test.
		Set<String> covered = new HashSet<String>();
		for (String line : LAYOUTS) {
			// For example "db_row TextView=toptext" splits into the layout name "db_row" and one
			// group; entries with no groups, such as "next_steps", are only inflated.
			String[] parts = line.split(" ");
			String layout = parts[0];
			covered.add(layout);
			// A misspelled or removed layout name has no R.layout field, so the reflective lookup
			// throws NoSuchFieldException.
			int id = field(R.layout.class, layout);
			View root;
			if (REMOTE_VIEWS.contains(layout)) {
				root = new RemoteViews(app.getPackageName(), id).apply(themed, new FrameLayout(themed));
			} else {
				// Passing a parent with attachToRoot false gives the root its layout params yet
				// returns the layout's own root, which is the view "." refers to.
				root = LayoutInflater.from(themed).inflate(id, new FrameLayout(themed), false);
			}
			for (int i = 1; i < parts.length; i++) {
				// For example "TextView=max,min,android:message" gives the type TextView and three
				// ids, the last one resolved from the platform's android.R.id.
				String[] group = parts[i].split("=");
				Class<?> type = viewClass(group[0]);
				for (String name : group[1].split(",")) {
					// findViewById searches the root and all its descendants, so nesting depth in
					// the layout does not matter.
					View v = name.equals(".") ? root : root.findViewById(viewId(name));
					assertNotNull(layout + " lacks " + name, v);
					// isInstance accepts subclasses, so a view listed as View or ViewGroup passes
					// whatever concrete class the layout uses.
					assertTrue(layout + "/" + name + " is " + v.getClass().getName() + ", not " + type.getName(), type.isInstance(v));
				}
			}
		}
		// The relative path resolves against the working directory, so the test needs the module
		// root as its working directory; the extension is stripped before the lookup.
		for (String file : new File("src/main/res/layout").list()) {
			assertTrue("layout " + file + " is not checked", covered.contains(file.replace(".xml", "")));
		}
		// ShareOnlineActivity reads the check box as child 2 of the row
		LinearLayout row = (LinearLayout) LayoutInflater.from(themed).inflate(R.layout.profile_eyefiview_row, null);
		// getChildAt is zero-based, so the check box must stay the third child of the row's root.
		assertEquals(row.findViewById(R.id.profile_check), row.getChildAt(2));
	}

	@Test
	public void everyOnClickHandlerIsOnEachScreenThatShowsTheLayout() throws Exception {
		for (String line : SCREENS) {
			String[] parts = line.split(" ");
			// getLayout returns a pull parser over the compiled XML of the layout.
			XmlResourceParser parser = app.getResources().getLayout(field(R.layout.class, parts[0]));
			int handlers = 0;
			for (int e = parser.next(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
				// Only start tags carry attributes; a null value means the element has no
				// android:onClick in the platform namespace.
				String handler = e == XmlPullParser.START_TAG
						? parser.getAttributeValue("http://schemas.android.com/apk/res/android", "onClick") : null;
				if (handler == null) {
					continue;
				}
				handlers++;
				// getMethod finds only public methods, inherited ones included, and throws
				// NoSuchMethodException when the handler is absent, so the failure surfaces as
				// that exception; "offline" is checked on six activities.
				for (String screen : parts[1].split(",")) {
					Class<?> activity = Class.forName("fi.bralanor.android.activities." + screen);
					assertNotNull(activity.getMethod(handler, View.class));
				}
			}
			// Each listed layout must contain at least one handler, except activationcode, which
			// may have none.
			assertTrue(parts[0] + " has no handler", handlers > 0 || parts[0].equals("activationcode"));
		}
	}

	@Test
	public void menusInflateWithTheItemsTheCodeFinds() throws Exception {
		// The map keys are menu resource ids; each value lists every item the menu must contain.
		Map<Integer, String[]> menus = new HashMap<Integer, String[]>();
		menus.put(R.menu.action_detail_menu, new String[] { "action_menu_share", "action_menu_details",
				"action_menu_rotate_left", "action_menu_rotate_right", "action_menu_help" });
		menus.put(R.menu.basic_menu, new String[] { "menuitem_home", "menuitem_settings", "menuitem_help" });
		for (Map.Entry<Integer, String[]> menu : menus.entrySet()) {
			MenuBuilder built = new MenuBuilder(themed);
			new MenuInflater(themed).inflate(menu.getKey(), built);
			// Comparing the count as well means the menu can hold no item beyond those listed.
			assertEquals(menu.getValue().length, built.size());
			for (String item : menu.getValue()) {
				assertNotNull(item, built.findItem(viewId(item)));
				// findItem returns null for an id the menu lacks, so the earlier assertNotNull
				// guards this dereference.
				assertTrue(item + " has no title", built.findItem(viewId(item)).getTitle().length() > 0);
			}
		}
	}

	private static int viewId(String name) throws Exception {
		// "android:" has eight characters, so "android:message" becomes "message" and is looked up
		// in android.R.id instead of the app's R.id.
		return name.startsWith("android:") ? field(android.R.id.class, name.substring(8)) : field(R.id.class, name);
	}

	private static int field(Class<?> type, String name) throws Exception {
		// R constants are public static ints, so getField finds them and getInt ignores its null
		// receiver.
		return type.getField(name).getInt(null);
	}

	/**
	 * A dotted name is taken as a full class name for the app's own components; a short name is
	 * tried in android.widget, then android.view, then android.webkit, first match winning, so
	 * "View" resolves on the second try and "WebView" on the third.
	 */
	private static Class<?> viewClass(String name) throws ClassNotFoundException {
		if (name.contains(".")) {
			return Class.forName(name);
		}
		for (String pkg : new String[] { "android.widget.", "android.view.", "android.webkit." }) {
			try {
				return Class.forName(pkg + name);
			} catch (ClassNotFoundException e) {
				// next package
			}
		}
		// Reached only when no package holds the class, so an unknown type in the tables fails the
		// test instead of being skipped.
		throw new ClassNotFoundException(name);
	}
}
