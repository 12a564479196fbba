package com.quavetro.sdk;

public final class R {
	public static final class anim {
		public static int abc_fade_in=0x7f040000;
		public static int abc_fade_out=0x7f040001;
		public static int abc_slide_in_bottom=0x7f040002;
		public static int abc_slide_in_top=0x7f040003;
		public static int abc_slide_out_bottom=0x7f040004;
		public static int abc_slide_out_top=0x7f040005;
		public static int bug_pop_in=0x7f040006;
		public static int bug_pop_out=0x7f040007;
	}
	public static final class attr {
		public static int actionBarDivider=0x7f01002f;
		public static int actionBarItemBackground=0x7f010030;
		public static int actionBarSize=0x7f01002e;
		public static int actionBarSplitStyle=0x7f01002c;
		public static int actionBarStyle=0x7f01002b;
		public static int actionBarTabBarStyle=0x7f010028;
		public static int actionBarTabStyle=0x7f010027;
		public static int actionBarTabTextStyle=0x7f010029;
		public static int actionBarWidgetTheme=0x7f01002d;
		public static int actionButtonStyle=0x7f010036;
		public static int actionDropDownStyle=0x7f010067;
		public static int actionLayout=0x7f01006e;
		public static int actionMenuTextAppearance=0x7f010031;
		public static int actionMenuTextColor=0x7f010032;
		public static int actionModeBackground=0x7f01005c;
		public static int actionModeCloseButtonStyle=0x7f01005b;
		public static int actionModeCloseDrawable=0x7f01005e;
		public static int actionModeCopyDrawable=0x7f010060;
		public static int actionModeCutDrawable=0x7f01005f;
		public static int actionModeFindDrawable=0x7f010064;
		public static int actionModePasteDrawable=0x7f010061;
		public static int actionModePopupWindowStyle=0x7f010066;
		public static int actionModeSelectAllDrawable=0x7f010062;
		public static int actionModeShareDrawable=0x7f010063;
		public static int actionModeSplitBackground=0x7f01005d;
		public static int actionModeStyle=0x7f01005a;
		public static int actionModeWebSearchDrawable=0x7f010065;
		public static int actionOverflowButtonStyle=0x7f01002a;
		public static int actionProviderClass=0x7f010070;
		public static int actionViewClass=0x7f01006f;
		public static int activityChooserViewStyle=0x7f01008c;
		public static int adSize=0x7f010000;
		public static int adSizes=0x7f010001;
		public static int adUnitId=0x7f010002;
		public static int background=0x7f01004f;
		public static int backgroundSplit=0x7f010051;
		public static int backgroundStacked=0x7f010050;
		public static int buttonBarButtonStyle=0x7f010038;
		public static int buttonBarStyle=0x7f010037;
		public static int buyButtonAppearance=0x7f010018;
		public static int buyButtonHeight=0x7f010015;
		public static int buyButtonText=0x7f010017;
		public static int buyButtonWidth=0x7f010016;
		public static int cameraBearing=0x7f010004;
		public static int cameraTargetLat=0x7f010005;
		public static int cameraTargetLng=0x7f010006;
		public static int cameraTilt=0x7f010007;
		public static int cameraZoom=0x7f010008;
		public static int customNavigationLayout=0x7f010052;
		public static int disableChildrenWhenDisabled=0x7f010074;
		public static int displayOptions=0x7f010048;
		public static int divider=0x7f01004e;
		public static int dividerHorizontal=0x7f01003b;
		public static int dividerPadding=0x7f010076;
		public static int dividerVertical=0x7f01003a;
		public static int dropDownListViewStyle=0x7f010041;
		public static int dropdownListPreferredItemHeight=0x7f010068;
		public static int environment=0x7f010012;
		public static int expandActivityOverflowButtonDrawable=0x7f01008b;
		public static int externalRouteEnabledDrawable=0x7f01008e;
		public static int fragmentMode=0x7f010014;
		public static int fragmentStyle=0x7f010013;
		public static int height=0x7f010046;
		public static int homeAsUpIndicator=0x7f010033;
		public static int homeLayout=0x7f010053;
		public static int icon=0x7f01004c;
		public static int iconifiedByDefault=0x7f01007a;
		public static int indeterminateProgressStyle=0x7f010055;
		public static int initialActivityCount=0x7f01008a;
		public static int isLightTheme=0x7f010079;
		public static int itemPadding=0x7f010057;
		public static int listChoiceBackgroundIndicator=0x7f01006c;
		public static int listPopupWindowStyle=0x7f010042;
		public static int listPreferredItemHeight=0x7f01003c;
		public static int listPreferredItemHeightLarge=0x7f01003e;
		public static int listPreferredItemHeightSmall=0x7f01003d;
		public static int listPreferredItemPaddingLeft=0x7f01003f;
		public static int listPreferredItemPaddingRight=0x7f010040;
		public static int logo=0x7f01004d;
		public static int mapType=0x7f010003;
		public static int maskedWalletDetailsBackground=0x7f01001b;
		public static int maskedWalletDetailsButtonBackground=0x7f01001d;
		public static int maskedWalletDetailsButtonTextAppearance=0x7f01001c;
		public static int maskedWalletDetailsHeaderTextAppearance=0x7f01001a;
		public static int maskedWalletDetailsLogoImageType=0x7f01001f;
		public static int maskedWalletDetailsLogoTextColor=0x7f01001e;
		public static int maskedWalletDetailsTextAppearance=0x7f010019;
		public static int mediaRouteButtonStyle=0x7f01008f;
		public static int mediaRouteConnectingDrawable=0x7f010091;
		public static int mediaRouteOffDrawable=0x7f010090;
		public static int mediaRouteOnDrawable=0x7f010092;
		public static int navigationMode=0x7f010047;
		public static int paddingEnd=0x7f010059;
		public static int paddingStart=0x7f010058;
		public static int panelMenuListTheme=0x7f01006b;
		public static int panelMenuListWidth=0x7f01006a;
		public static int popupMenuStyle=0x7f010069;
		public static int popupPromptView=0x7f010073;
		public static int progressBarPadding=0x7f010056;
		public static int progressBarStyle=0x7f010054;
		public static int prompt=0x7f010071;
		public static int queryHint=0x7f01007b;
		public static int searchDropdownBackground=0x7f01007c;
		public static int searchResultListItemHeight=0x7f010085;
		public static int searchViewAutoCompleteTextView=0x7f010089;
		public static int searchViewCloseIcon=0x7f01007d;
		public static int searchViewEditQuery=0x7f010081;
		public static int searchViewEditQueryBackground=0x7f010082;
		public static int searchViewGoIcon=0x7f01007e;
		public static int searchViewSearchIcon=0x7f01007f;
		public static int searchViewTextField=0x7f010083;
		public static int searchViewTextFieldRight=0x7f010084;
		public static int searchViewVoiceIcon=0x7f010080;
		public static int selectableItemBackground=0x7f010039;
		public static int showAsAction=0x7f01006d;
		public static int showDividers=0x7f010075;
		public static int spinnerDropDownItemStyle=0x7f010078;
		public static int spinnerMode=0x7f010072;
		public static int spinnerStyle=0x7f010077;
		public static int subtitle=0x7f010049;
		public static int subtitleTextStyle=0x7f01004b;
		public static int textAllCaps=0x7f01008d;
		public static int textAppearanceLargePopupMenu=0x7f010034;
		public static int textAppearanceListItem=0x7f010043;
		public static int textAppearanceListItemSmall=0x7f010044;
		public static int textAppearanceSearchResultSubtitle=0x7f010087;
		public static int textAppearanceSearchResultTitle=0x7f010086;
		public static int textAppearanceSmallPopupMenu=0x7f010035;
		public static int textColorSearchUrl=0x7f010088;
		public static int theme=0x7f010011;
		public static int title=0x7f010045;
		public static int titleTextStyle=0x7f01004a;
		public static int uiCompass=0x7f010009;
		public static int uiRotateGestures=0x7f01000a;
		public static int uiScrollGestures=0x7f01000b;
		public static int uiTiltGestures=0x7f01000c;
		public static int uiZoomControls=0x7f01000d;
		public static int uiZoomGestures=0x7f01000e;
		public static int useViewLifecycle=0x7f01000f;
		public static int windowActionBar=0x7f010020;
		public static int windowActionBarOverlay=0x7f010021;
		public static int windowFixedHeightMajor=0x7f010026;
		public static int windowFixedHeightMinor=0x7f010024;
		public static int windowFixedWidthMajor=0x7f010023;
		public static int windowFixedWidthMinor=0x7f010025;
		public static int windowSplitActionBar=0x7f010022;
		public static int zOrderOnTop=0x7f010010;
	}
	public static final class bool {
		public static int abc_action_bar_embed_tabs_pre_jb=0x7f0b0000;
		public static int abc_action_bar_expanded_action_views_exclusive=0x7f0b0001;
		public static int abc_config_actionMenuItemAllCaps=0x7f0b0005;
		public static int abc_config_allowActionMenuItemTextWithIcon=0x7f0b0004;
		public static int abc_config_showMenuShortcutsWhenKeyboardPresent=0x7f0b0003;
		public static int abc_split_action_bar_is_narrow=0x7f0b0002;
		public static int etvclient_admob_enabled=0x7f0b000a;
		public static int etvclient_allow_debug_override=0x7f0b0008;
		public static int etvclient_amazon_ads_enabled=0x7f0b000b;
		public static int etvclient_background_downloads_enabled=0x7f0b000e;
		public static int etvclient_chromecast_enabled=0x7f0b000c;
		public static int etvclient_debug_enabled=0x7f0b0007;
		public static int etvclient_freewheel_enabled=0x7f0b0006;
		public static int etvclient_google_ima_enabled=0x7f0b000d;
		public static int etvclient_secret_youtube_api=0x7f0b0009;
	}
	public static final class color {
		public static int abc_search_url_text_holo=0x7f070088;
		public static int abc_search_url_text_normal=0x7f070017;
		public static int abc_search_url_text_pressed=0x7f070019;
		public static int abc_search_url_text_selected=0x7f070018;
		public static int aux_button_background=0x7f070055;
		public static int button_light_pressed=0x7f070057;
		public static int channel_overlay_background=0x7f070050;
		public static int channel_overlay_button_pressed=0x7f070051;
		public static int channel_overlay_opaque_background=0x7f070052;
		public static int channel_overlay_video_title=0x7f070054;
		public static int channel_overlay_you_are_watching=0x7f070053;
		public static int coming_soon_background=0x7f070056;
		public static int common_action_bar_splitter=0x7f070009;
		public static int common_signin_btn_dark_text_default=0x7f070000;
		public static int common_signin_btn_dark_text_disabled=0x7f070002;
		public static int common_signin_btn_dark_text_focused=0x7f070003;
		public static int common_signin_btn_dark_text_pressed=0x7f070001;
		public static int common_signin_btn_default_background=0x7f070008;
		public static int common_signin_btn_light_text_default=0x7f070004;
		public static int common_signin_btn_light_text_disabled=0x7f070006;
		public static int common_signin_btn_light_text_focused=0x7f070007;
		public static int common_signin_btn_light_text_pressed=0x7f070005;
		public static int common_signin_btn_text_dark=0x7f07008a;
		public static int common_signin_btn_text_light=0x7f07008b;
		public static int end_of_channel_background=0x7f070064;
		public static int end_of_channel_button_text=0x7f070065;
		public static int end_of_channel_nav_background=0x7f070066;
		public static int end_of_channel_nav_divider=0x7f070067;
		public static int end_of_channel_nav_text=0x7f070068;
		public static int end_of_channel_text=0x7f070069;
		public static int etv_green=0x7f070043;
		public static int etv_green_bold=0x7f070049;
		public static int etv_green_pressed=0x7f07004f;
		public static int etv_logo_1=0x7f07003e;
		public static int etv_logo_1_bold=0x7f070044;
		public static int etv_logo_1_pressed=0x7f07004a;
		public static int etv_logo_2=0x7f07003f;
		public static int etv_logo_2_bold=0x7f070045;
		public static int etv_logo_2_pressed=0x7f07004b;
		public static int etv_logo_3=0x7f070040;
		public static int etv_logo_3_bold=0x7f070046;
		public static int etv_logo_3_pressed=0x7f07004c;
		public static int etv_logo_4=0x7f070041;
		public static int etv_logo_4_bold=0x7f070047;
		public static int etv_logo_4_pressed=0x7f07004d;
		public static int etv_logo_5=0x7f070042;
		public static int etv_logo_5_bold=0x7f070048;
		public static int etv_logo_5_pressed=0x7f07004e;
		public static int etvtoggle_off=0x7f07006c;
		public static int etvtoggle_off_pressed=0x7f07006d;
		public static int etvtoggle_on=0x7f07006a;
		public static int etvtoggle_on_pressed=0x7f07006b;
		public static int foreground_overlay_light=0x7f07005b;
		public static int loading_button_down=0x7f070059;
		public static int loading_button_edge=0x7f07005a;
		public static int loading_button_up=0x7f070058;
		public static int login_carousel_background=0x7f070070;
		public static int login_carousel_button_background=0x7f070073;
		public static int login_carousel_button_background_pressed=0x7f070076;
		public static int login_carousel_button_divider=0x7f070075;
		public static int login_carousel_button_text=0x7f070074;
		public static int login_carousel_proposition=0x7f070071;
		public static int login_carousel_proposition_background=0x7f070072;
		public static int logo_1=0x7f070039;
		public static int logo_2=0x7f07003a;
		public static int logo_3=0x7f07003b;
		public static int logo_4=0x7f07003c;
		public static int logo_5=0x7f07003d;
		public static int modal_cancel_button=0x7f07006e;
		public static int modal_container_background=0x7f07006f;
		public static int settings_action_bar_background=0x7f07005c;
		public static int settings_action_bar_text=0x7f07005d;
		public static int settings_background=0x7f07005e;
		public static int settings_divider=0x7f07005f;
		public static int settings_item_background=0x7f070060;
		public static int settings_item_background_pressed=0x7f070061;
		public static int settings_item_text=0x7f070062;
		public static int settings_section_text=0x7f070063;
		public static int wallet_bright_foreground_disabled_holo_light=0x7f07000f;
		public static int wallet_bright_foreground_holo_dark=0x7f07000a;
		public static int wallet_bright_foreground_holo_light=0x7f070010;
		public static int wallet_dim_foreground_disabled_holo_dark=0x7f07000c;
		public static int wallet_dim_foreground_holo_dark=0x7f07000b;
		public static int wallet_dim_foreground_inverse_disabled_holo_dark=0x7f07000e;
		public static int wallet_dim_foreground_inverse_holo_dark=0x7f07000d;
		public static int wallet_highlighted_text_holo_dark=0x7f070014;
		public static int wallet_highlighted_text_holo_light=0x7f070013;
		public static int wallet_hint_foreground_holo_dark=0x7f070012;
		public static int wallet_hint_foreground_holo_light=0x7f070011;
		public static int wallet_holo_blue_light=0x7f070015;
		public static int wallet_link_text_light=0x7f070016;
		public static int wallet_primary_text_holo_light=0x7f07008c;
		public static int wallet_secondary_text_holo_dark=0x7f07008d;
	}
	public static final class dimen {
		public static int abc_action_bar_default_height=0x7f0c0002;
		public static int abc_action_bar_icon_vertical_padding=0x7f0c0003;
		public static int abc_action_bar_progress_bar_size=0x7f0c000a;
		public static int abc_action_bar_stacked_max_height=0x7f0c0009;
		public static int abc_action_bar_stacked_tab_max_width=0x7f0c0001;
		public static int abc_action_bar_subtitle_bottom_margin=0x7f0c0007;
		public static int abc_action_bar_subtitle_text_size=0x7f0c0005;
		public static int abc_action_bar_subtitle_top_margin=0x7f0c0006;
		public static int abc_action_bar_title_text_size=0x7f0c0004;
		public static int abc_action_button_min_width=0x7f0c0008;
		public static int abc_config_prefDialogWidth=0x7f0c0000;
		public static int abc_dropdownitem_icon_width=0x7f0c0010;
		public static int abc_dropdownitem_text_padding_left=0x7f0c000e;
		public static int abc_dropdownitem_text_padding_right=0x7f0c000f;
		public static int abc_panel_menu_list_width=0x7f0c000b;
		public static int abc_search_view_preferred_width=0x7f0c000d;
		public static int abc_search_view_text_min_width=0x7f0c000c;
		public static int dialog_fixed_height_major=0x7f0c0013;
		public static int dialog_fixed_height_minor=0x7f0c0014;
		public static int dialog_fixed_width_major=0x7f0c0011;
		public static int dialog_fixed_width_minor=0x7f0c0012;
	}
	public static final class drawable {
		public static int abc_ab_bottom_solid_dark_holo=0x7f020001;
		public static int abc_ab_bottom_solid_light_holo=0x7f020002;
		public static int abc_ab_bottom_transparent_dark_holo=0x7f020003;
		public static int abc_ab_bottom_transparent_light_holo=0x7f020004;
		public static int abc_ab_share_pack_holo_dark=0x7f020005;
		public static int abc_ab_share_pack_holo_light=0x7f020006;
		public static int abc_ab_solid_dark_holo=0x7f020007;
		public static int abc_ab_solid_light_holo=0x7f020008;
		public static int abc_ab_stacked_solid_dark_holo=0x7f020009;
		public static int abc_ab_stacked_solid_light_holo=0x7f02000a;
		public static int abc_ab_stacked_transparent_dark_holo=0x7f02000b;
		public static int abc_ab_stacked_transparent_light_holo=0x7f02000c;
		public static int abc_ab_transparent_dark_holo=0x7f02000d;
		public static int abc_ab_transparent_light_holo=0x7f02000e;
		public static int abc_cab_background_bottom_holo_dark=0x7f02000f;
		public static int abc_cab_background_bottom_holo_light=0x7f020010;
		public static int abc_cab_background_top_holo_dark=0x7f020011;
		public static int abc_cab_background_top_holo_light=0x7f020012;
		public static int abc_ic_ab_back_holo_dark=0x7f020013;
		public static int abc_ic_ab_back_holo_light=0x7f020014;
		public static int abc_ic_cab_done_holo_dark=0x7f020015;
		public static int abc_ic_cab_done_holo_light=0x7f020016;
		public static int abc_ic_clear=0x7f020017;
		public static int abc_ic_clear_disabled=0x7f020018;
		public static int abc_ic_clear_holo_light=0x7f020019;
		public static int abc_ic_clear_normal=0x7f02001a;
		public static int abc_ic_clear_search_api_disabled_holo_light=0x7f02001b;
		public static int abc_ic_clear_search_api_holo_light=0x7f02001c;
		public static int abc_ic_commit_search_api_holo_dark=0x7f02001d;
		public static int abc_ic_commit_search_api_holo_light=0x7f02001e;
		public static int abc_ic_go=0x7f02001f;
		public static int abc_ic_go_search_api_holo_light=0x7f020020;
		public static int abc_ic_menu_moreoverflow_normal_holo_dark=0x7f020021;
		public static int abc_ic_menu_moreoverflow_normal_holo_light=0x7f020022;
		public static int abc_ic_menu_share_holo_dark=0x7f020023;
		public static int abc_ic_menu_share_holo_light=0x7f020024;
		public static int abc_ic_search=0x7f020025;
		public static int abc_ic_search_api_holo_light=0x7f020026;
		public static int abc_ic_voice_search=0x7f020027;
		public static int abc_ic_voice_search_api_holo_light=0x7f020028;
		public static int abc_item_background_holo_dark=0x7f020029;
		public static int abc_item_background_holo_light=0x7f02002a;
		public static int abc_list_divider_holo_dark=0x7f02002b;
		public static int abc_list_divider_holo_light=0x7f02002c;
		public static int abc_list_focused_holo=0x7f02002d;
		public static int abc_list_longpressed_holo=0x7f02002e;
		public static int abc_list_pressed_holo_dark=0x7f02002f;
		public static int abc_list_pressed_holo_light=0x7f020030;
		public static int abc_list_selector_background_transition_holo_dark=0x7f020031;
		public static int abc_list_selector_background_transition_holo_light=0x7f020032;
		public static int abc_list_selector_disabled_holo_dark=0x7f020033;
		public static int abc_list_selector_disabled_holo_light=0x7f020034;
		public static int abc_list_selector_holo_dark=0x7f020035;
		public static int abc_list_selector_holo_light=0x7f020036;
		public static int abc_menu_dropdown_panel_holo_dark=0x7f020037;
		public static int abc_menu_dropdown_panel_holo_light=0x7f020038;
		public static int abc_menu_hardkey_panel_holo_dark=0x7f020039;
		public static int abc_menu_hardkey_panel_holo_light=0x7f02003a;
		public static int abc_search_dropdown_dark=0x7f02003b;
		public static int abc_search_dropdown_light=0x7f02003c;
		public static int abc_spinner_ab_default_holo_dark=0x7f02003d;
		public static int abc_spinner_ab_default_holo_light=0x7f02003e;
		public static int abc_spinner_ab_disabled_holo_dark=0x7f02003f;
		public static int abc_spinner_ab_disabled_holo_light=0x7f020040;
		public static int abc_spinner_ab_focused_holo_dark=0x7f020041;
		public static int abc_spinner_ab_focused_holo_light=0x7f020042;
		public static int abc_spinner_ab_holo_dark=0x7f020043;
		public static int abc_spinner_ab_holo_light=0x7f020044;
		public static int abc_spinner_ab_pressed_holo_dark=0x7f020045;
		public static int abc_spinner_ab_pressed_holo_light=0x7f020046;
		public static int abc_tab_indicator_ab_holo=0x7f020047;
		public static int abc_tab_selected_focused_holo=0x7f020048;
		public static int abc_tab_selected_holo=0x7f020049;
		public static int abc_tab_selected_pressed_holo=0x7f02004a;
		public static int abc_tab_unselected_pressed_holo=0x7f02004b;
		public static int abc_textfield_search_default_holo_dark=0x7f02004c;
		public static int abc_textfield_search_default_holo_light=0x7f02004d;
		public static int abc_textfield_search_right_default_holo_dark=0x7f02004e;
		public static int abc_textfield_search_right_default_holo_light=0x7f02004f;
		public static int abc_textfield_search_right_selected_holo_dark=0x7f020050;
		public static int abc_textfield_search_right_selected_holo_light=0x7f020051;
		public static int abc_textfield_search_selected_holo_dark=0x7f020052;
		public static int abc_textfield_search_selected_holo_light=0x7f020053;
		public static int abc_textfield_searchview_holo_dark=0x7f020054;
		public static int abc_textfield_searchview_holo_light=0x7f020055;
		public static int abc_textfield_searchview_right_holo_dark=0x7f020056;
		public static int abc_textfield_searchview_right_holo_light=0x7f020057;
		public static int android_icon_play=0x7f02005c;
		public static int android_icon_share=0x7f02005d;
		public static int button_accept=0x7f02006b;
		public static int button_accept_default=0x7f02006c;
		public static int button_accept_pressed=0x7f02006d;
		public static int button_green=0x7f020070;
		public static int button_green_default=0x7f020071;
		public static int button_green_pressed=0x7f020072;
		public static int button_light=0x7f020074;
		public static int button_light_default=0x7f020075;
		public static int button_light_pressed=0x7f020076;
		public static int button_logo_3=0x7f020077;
		public static int button_logo_3_default=0x7f020078;
		public static int button_logo_3_pressed=0x7f020079;
		public static int button_logo_4=0x7f02007a;
		public static int button_logo_4_default=0x7f02007b;
		public static int button_logo_4_pressed=0x7f02007c;
		public static int button_overlay=0x7f020080;
		public static int button_overlay_default=0x7f020081;
		public static int button_overlay_pressed=0x7f020082;
		public static int button_reject=0x7f020083;
		public static int button_reject_default=0x7f020084;
		public static int button_reject_pressed=0x7f020085;
		public static int chromecast_menu_list_item=0x7f02009b;
		public static int chromecast_menu_list_item_default=0x7f02009c;
		public static int chromecast_menu_list_item_pressed=0x7f02009d;
		public static int close=0x7f02009f;
		public static int common_signin_btn_icon_dark=0x7f0200d5;
		public static int common_signin_btn_icon_disabled_dark=0x7f0200d6;
		public static int common_signin_btn_icon_disabled_focus_dark=0x7f0200d7;
		public static int common_signin_btn_icon_disabled_focus_light=0x7f0200d8;
		public static int common_signin_btn_icon_disabled_light=0x7f0200d9;
		public static int common_signin_btn_icon_focus_dark=0x7f0200da;
		public static int common_signin_btn_icon_focus_light=0x7f0200db;
		public static int common_signin_btn_icon_light=0x7f0200dc;
		public static int common_signin_btn_icon_normal_dark=0x7f0200dd;
		public static int common_signin_btn_icon_normal_light=0x7f0200de;
		public static int common_signin_btn_icon_pressed_dark=0x7f0200df;
		public static int common_signin_btn_icon_pressed_light=0x7f0200e0;
		public static int common_signin_btn_text_dark=0x7f0200e1;
		public static int common_signin_btn_text_disabled_dark=0x7f0200e2;
		public static int common_signin_btn_text_disabled_focus_dark=0x7f0200e3;
		public static int common_signin_btn_text_disabled_focus_light=0x7f0200e4;
		public static int common_signin_btn_text_disabled_light=0x7f0200e5;
		public static int common_signin_btn_text_focus_dark=0x7f0200e6;
		public static int common_signin_btn_text_focus_light=0x7f0200e7;
		public static int common_signin_btn_text_light=0x7f0200e8;
		public static int common_signin_btn_text_normal_dark=0x7f0200e9;
		public static int common_signin_btn_text_normal_light=0x7f0200ea;
		public static int common_signin_btn_text_pressed_dark=0x7f0200eb;
		public static int common_signin_btn_text_pressed_light=0x7f0200ec;
		public static int etv_logo_notext=0x7f020100;
		public static int favorites_channel=0x7f020106;
		public static int ic_15seconds_fastforward=0x7f020116;
		public static int ic_15seconds_rewind=0x7f020117;
		public static int ic_action_accept=0x7f020118;
		public static int ic_action_back=0x7f020119;
		public static int ic_action_cancel=0x7f02011a;
		public static int ic_action_cancel_gray=0x7f02011b;
		public static int ic_action_edit=0x7f02011c;
		public static int ic_action_home=0x7f02011d;
		public static int ic_action_like=0x7f02011e;
		public static int ic_action_liked=0x7f02011f;
		public static int ic_action_messages=0x7f020120;
		public static int ic_action_messages_on=0x7f020121;
		public static int ic_action_network_wifi=0x7f020122;
		public static int ic_action_new=0x7f020123;
		public static int ic_action_next_item=0x7f020124;
		public static int ic_action_pause=0x7f020125;
		public static int ic_action_play=0x7f020126;
		public static int ic_action_rewind=0x7f020127;
		public static int ic_action_settings=0x7f020128;
		public static int ic_action_share=0x7f020129;
		public static int ic_default_channel=0x7f02012b;
		public static int ic_form_input_email=0x7f02012c;
		public static int ic_form_input_password=0x7f02012d;
		public static int ic_form_input_password_show_off=0x7f02012e;
		public static int ic_form_input_password_show_on=0x7f02012f;
		public static int ic_media_route_connecting_holo_dark=0x7f020135;
		public static int ic_media_route_connecting_holo_light=0x7f020136;
		public static int ic_media_route_connecting_mono_light=0x7f020137;
		public static int ic_media_route_disabled_holo_dark=0x7f020138;
		public static int ic_media_route_disabled_holo_light=0x7f020139;
		public static int ic_media_route_disabled_mono_light=0x7f02013a;
		public static int ic_media_route_off_holo_dark=0x7f02013b;
		public static int ic_media_route_off_holo_light=0x7f02013c;
		public static int ic_media_route_off_mono_light=0x7f02013d;
		public static int ic_media_route_on_0_holo_dark=0x7f02013e;
		public static int ic_media_route_on_0_holo_light=0x7f02013f;
		public static int ic_media_route_on_0_mono_light=0x7f020140;
		public static int ic_media_route_on_1_holo_dark=0x7f020141;
		public static int ic_media_route_on_1_holo_light=0x7f020142;
		public static int ic_media_route_on_1_mono_light=0x7f020143;
		public static int ic_media_route_on_2_holo_dark=0x7f020144;
		public static int ic_media_route_on_2_holo_light=0x7f020145;
		public static int ic_media_route_on_2_mono_light=0x7f020146;
		public static int ic_media_route_on_holo_dark=0x7f020147;
		public static int ic_media_route_on_holo_light=0x7f020148;
		public static int ic_media_route_on_mono_light=0x7f020149;
		public static int ic_notification_media_route=0x7f02014c;
		public static int ic_plusone_medium_off_client=0x7f02014d;
		public static int ic_plusone_small_off_client=0x7f02014e;
		public static int ic_plusone_standard_off_client=0x7f02014f;
		public static int ic_plusone_tall_off_client=0x7f020150;
		public static int list_item_settings_clickable=0x7f020163;
		public static int list_item_settings_clickable_default=0x7f020164;
		public static int list_item_settings_clickable_pressed=0x7f020165;
		public static int loading=0x7f020169;
		public static int loading_button=0x7f02016a;
		public static int loading_button_down=0x7f02016b;
		public static int loading_button_up=0x7f02016c;
		public static int login_carousel_dot_off=0x7f020171;
		public static int login_carousel_dot_on=0x7f020172;
		public static int modal_sync=0x7f020187;
		public static int mr_ic_audio_vol=0x7f020189;
		public static int mr_ic_media_route_connecting_holo_dark=0x7f02018a;
		public static int mr_ic_media_route_connecting_holo_light=0x7f02018b;
		public static int mr_ic_media_route_disabled_holo_dark=0x7f02018c;
		public static int mr_ic_media_route_disabled_holo_light=0x7f02018d;
		public static int mr_ic_media_route_holo_dark=0x7f02018e;
		public static int mr_ic_media_route_holo_light=0x7f02018f;
		public static int mr_ic_media_route_off_holo_dark=0x7f020190;
		public static int mr_ic_media_route_off_holo_light=0x7f020191;
		public static int mr_ic_media_route_on_0_holo_dark=0x7f020192;
		public static int mr_ic_media_route_on_0_holo_light=0x7f020193;
		public static int mr_ic_media_route_on_1_holo_dark=0x7f020194;
		public static int mr_ic_media_route_on_1_holo_light=0x7f020195;
		public static int mr_ic_media_route_on_2_holo_dark=0x7f020196;
		public static int mr_ic_media_route_on_2_holo_light=0x7f020197;
		public static int mr_ic_media_route_on_holo_dark=0x7f020198;
		public static int mr_ic_media_route_on_holo_light=0x7f020199;
		public static int mydownloads=0x7f02019b;
		public static int no_wifi_background=0x7f0201a1;
		public static int onboarding_subscribe=0x7f0201ba;
		public static int onboarding_subscribe_bigger=0x7f0201bb;
		public static int onboarding_swipe=0x7f0201bc;
		public static int onboarding_swipe_bigger=0x7f0201bd;
		public static int powered_by_google_dark=0x7f0201d2;
		public static int powered_by_google_light=0x7f0201d3;
		public static int share=0x7f0201e0;
		public static int share_bordered=0x7f0201e1;
		public static int share_green=0x7f0201e2;
		public static int share_green_bordered=0x7f0201e3;
		public static int spinner=0x7f0201e5;
		public static int splash=0x7f0201e6;
		public static int strikethru=0x7f0201ea;
		public static int sync_icon_inclass=0x7f0201ed;
		public static int sync_icon_plane=0x7f0201ee;
		public static int sync_icon_subway=0x7f0201ef;
		public static int toggle_off=0x7f0201f9;
		public static int toggle_off_default=0x7f0201fa;
		public static int toggle_off_pressed=0x7f0201fb;
		public static int toggle_on=0x7f0201fc;
		public static int toggle_on_default=0x7f0201fd;
		public static int toggle_on_pressed=0x7f0201fe;
	}
	public static final class id {
		public static int action_bar=0x7f080041;
		public static int action_bar_activity_content=0x7f080027;
		public static int action_bar_container=0x7f080040;
		public static int action_bar_overlay_layout=0x7f080044;
		public static int action_bar_root=0x7f08003f;
		public static int action_bar_subtitle=0x7f080048;
		public static int action_bar_title=0x7f080047;
		public static int action_context_bar=0x7f080042;
		public static int action_menu_divider=0x7f080028;
		public static int action_menu_presenter=0x7f080029;
		public static int action_mode_close_button=0x7f080049;
		public static int activity_chooser_view_content=0x7f08004a;
		public static int always=0x7f08001e;
		public static int authEmail=0x7f0800e1;
		public static int authPassword=0x7f0800e2;
		public static int authSubmit=0x7f0800e3;
		public static int beginning=0x7f080023;
		public static int book_now=0x7f080010;
		public static int buyButton=0x7f08000a;
		public static int buy_now=0x7f08000f;
		public static int buy_with_google=0x7f08000e;
		public static int channelContainer=0x7f08007c;
		public static int channelOverlay=0x7f08007e;
		public static int channelPager=0x7f08007d;
		public static int checkbox=0x7f080052;
		public static int chromecastDeviceIcon=0x7f08008a;
		public static int chromecastDeviceListView=0x7f0800e9;
		public static int chromecastDeviceName=0x7f08008b;
		public static int chromecastDeviceStatus=0x7f08008c;
		public static int chromecastStopCasting=0x7f0800ea;
		public static int classic=0x7f080011;
		public static int collapseActionView=0x7f080020;
		public static int default_activity_button=0x7f08004d;
		public static int dialog=0x7f080021;
		public static int disableHome=0x7f08001b;
		public static int downloadProgressBar=0x7f0800ec;
		public static int downloadProgressPercent=0x7f0800ed;
		public static int downloadsClose=0x7f0800eb;
		public static int dropdown=0x7f080022;
		public static int edit_query=0x7f080055;
		public static int end=0x7f080025;
		public static int endOfChannelBack=0x7f0800ee;
		public static int endOfChannelGetDownloads=0x7f0800ef;
		public static int expand_activities_button=0x7f08004b;
		public static int expanded_menu=0x7f080051;
		public static int grayscale=0x7f080012;
		public static int holo_dark=0x7f080005;
		public static int holo_light=0x7f080006;
		public static int home=0x7f080026;
		public static int homeAsUp=0x7f080018;
		public static int hybrid=0x7f080004;
		public static int icon=0x7f08004f;
		public static int ifRoom=0x7f08001d;
		public static int image=0x7f08004c;
		public static int listMode=0x7f080014;
		public static int list_item=0x7f08004e;
		public static int loginCarouselLoginButton=0x7f0800fe;
		public static int loginCarouselPageIndicator=0x7f0800fc;
		public static int loginCarouselRegisterButton=0x7f0800ff;
		public static int loginCarouselSkip=0x7f0800fd;
		public static int loginCarouselViewPager=0x7f0800fb;
		public static int loginContainer=0x7f0800f7;
		public static int loginLoginButton=0x7f0800fa;
		public static int loginRegisterButton=0x7f0800f9;
		public static int loginSkipButton=0x7f0800f8;
		public static int mainNoWifi=0x7f080114;
		public static int match_parent=0x7f08000c;
		public static int media_route_control_frame=0x7f08012b;
		public static int media_route_disconnect_button=0x7f08012c;
		public static int media_route_list=0x7f080128;
		public static int media_route_volume_layout=0x7f080129;
		public static int media_route_volume_slider=0x7f08012a;
		public static int middle=0x7f080024;
		public static int modalCancel=0x7f08010d;
		public static int modalContainer=0x7f08010b;
		public static int modalSubviewContainer=0x7f08010c;
		public static int monochrome=0x7f080013;
		public static int never=0x7f08001c;
		public static int noInternetFinishButton=0x7f080118;
		public static int noInternetSubtext=0x7f080117;
		public static int noInternetText=0x7f080116;
		public static int noWifiAcceptWarning=0x7f08011b;
		public static int noWifiIgnoreWarning=0x7f08011c;
		public static int noWifiImage=0x7f080115;
		public static int noWifiSubtext=0x7f08011a;
		public static int noWifiText=0x7f080119;
		public static int none=0x7f080000;
		public static int normal=0x7f080001;
		public static int production=0x7f080007;
		public static int progress_circular=0x7f08002a;
		public static int progress_horizontal=0x7f08002b;
		public static int radio=0x7f080054;
		public static int sandbox=0x7f080008;
		public static int satellite=0x7f080002;
		public static int search_badge=0x7f080057;
		public static int search_bar=0x7f080056;
		public static int search_button=0x7f080058;
		public static int search_close_btn=0x7f08005d;
		public static int search_edit_frame=0x7f080059;
		public static int search_go_btn=0x7f08005f;
		public static int search_mag_icon=0x7f08005a;
		public static int search_plate=0x7f08005b;
		public static int search_src_text=0x7f08005c;
		public static int search_voice_btn=0x7f080060;
		public static int selectionDetails=0x7f08000b;
		public static int settingsListLabel=0x7f080122;
		public static int settingsListValue=0x7f080123;
		public static int settingsListValueBoolean=0x7f080124;
		public static int settingsSectionListView=0x7f080152;
		public static int shortcut=0x7f080053;
		public static int showCustom=0x7f08001a;
		public static int showHome=0x7f080017;
		public static int showTitle=0x7f080019;
		public static int split_action_bar=0x7f080043;
		public static int strict_sandbox=0x7f080009;
		public static int submit_area=0x7f08005e;
		public static int suggestClose=0x7f080121;
		public static int suggestCover=0x7f08011d;
		public static int suggestHeadline=0x7f08011e;
		public static int suggestImage=0x7f080120;
		public static int suggestSwitch=0x7f08011f;
		public static int tabMode=0x7f080015;
		public static int terrain=0x7f080003;
		public static int title=0x7f080050;
		public static int top_action_bar=0x7f080045;
		public static int up=0x7f080046;
		public static int useLogo=0x7f080016;
		public static int vfActions=0x7f080164;
		public static int vfBugBar=0x7f080168;
		public static int vfChannelLogo=0x7f080159;
		public static int vfChromeBug=0x7f080166;
		public static int vfControls=0x7f080160;
		public static int vfFavoriteBug=0x7f080165;
		public static int vfFavoriteCount=0x7f080169;
		public static int vfForward15Seconds=0x7f080163;
		public static int vfFrameContainer=0x7f08015b;
		public static int vfLayout=0x7f080157;
		public static int vfPlaybackControl=0x7f080162;
		public static int vfProgress=0x7f08015f;
		public static int vfRewind15Seconds=0x7f080161;
		public static int vfShareBug=0x7f080167;
		public static int vfSpinner=0x7f08015e;
		public static int vfSurfaceContainer=0x7f08015c;
		public static int vfThumbnailView=0x7f08015d;
		public static int vfTitleLayout=0x7f080158;
		public static int vfVideoTitle=0x7f08015a;
		public static int withText=0x7f08001f;
		public static int wrap_content=0x7f08000d;
		public static int wvfWebView=0x7f080186;
		public static int wvpfBugBar=0x7f08018a;
		public static int wvpfFavoriteBug=0x7f08018b;
		public static int wvpfLayout=0x7f080187;
		public static int wvpfLoadingView=0x7f08018d;
		public static int wvpfThumbnailView=0x7f08018c;
		public static int wvpfWebView=0x7f080189;
		public static int wvpfWebViewContainer=0x7f080188;
	}
	public static final class integer {
		public static int abc_max_action_buttons=0x7f090001;
		public static int google_play_services_version=0x7f090000;
	}
	public static final class layout {
		public static int abc_action_bar_decor=0x7f030000;
		public static int abc_action_bar_decor_include=0x7f030001;
		public static int abc_action_bar_decor_overlay=0x7f030002;
		public static int abc_action_bar_home=0x7f030003;
		public static int abc_action_bar_tab=0x7f030004;
		public static int abc_action_bar_tabbar=0x7f030005;
		public static int abc_action_bar_title_item=0x7f030006;
		public static int abc_action_bar_view_list_nav_layout=0x7f030007;
		public static int abc_action_menu_item_layout=0x7f030008;
		public static int abc_action_menu_layout=0x7f030009;
		public static int abc_action_mode_bar=0x7f03000a;
		public static int abc_action_mode_close_item=0x7f03000b;
		public static int abc_activity_chooser_view=0x7f03000c;
		public static int abc_activity_chooser_view_include=0x7f03000d;
		public static int abc_activity_chooser_view_list_item=0x7f03000e;
		public static int abc_expanded_menu_layout=0x7f03000f;
		public static int abc_list_menu_item_checkbox=0x7f030010;
		public static int abc_list_menu_item_icon=0x7f030011;
		public static int abc_list_menu_item_layout=0x7f030012;
		public static int abc_list_menu_item_radio=0x7f030013;
		public static int abc_popup_menu_item_layout=0x7f030014;
		public static int abc_search_dropdown_item_icons_2line=0x7f030015;
		public static int abc_search_view=0x7f030016;
		public static int abc_simple_decor=0x7f030017;
		public static int channel_fragment=0x7f03001d;
		public static int chromecast_menu_item=0x7f030022;
		public static int fragment_auth=0x7f030044;
		public static int fragment_chromecast_menu=0x7f030047;
		public static int fragment_download=0x7f030049;
		public static int fragment_end_of_channel=0x7f03004a;
		public static int fragment_login=0x7f03004c;
		public static int fragment_login_carousel=0x7f03004d;
		public static int fragment_modal=0x7f03004f;
		public static int fragment_no_internet=0x7f030051;
		public static int fragment_no_wifi=0x7f030052;
		public static int fragment_suggestion=0x7f030053;
		public static int list_settings_header=0x7f030054;
		public static int list_settings_item=0x7f030055;
		public static int login_carousel_play=0x7f030056;
		public static int login_carousel_splash=0x7f030057;
		public static int login_carousel_subscribe=0x7f030058;
		public static int login_carousel_sync=0x7f030059;
		public static int mr_media_route_chooser_dialog=0x7f030064;
		public static int mr_media_route_controller_dialog=0x7f030065;
		public static int mr_media_route_list_item=0x7f030066;
		public static int settings_fragment=0x7f030078;
		public static int support_simple_spinner_dropdown_item=0x7f030079;
		public static int video_fragment=0x7f03007c;
		public static int web_view_fragment=0x7f030081;
		public static int web_view_player_fragment=0x7f030082;
	}
	public static final class string {
		public static int abc_action_bar_home_description=0x7f060021;
		public static int abc_action_bar_up_description=0x7f060022;
		public static int abc_action_menu_overflow_description=0x7f060023;
		public static int abc_action_mode_done=0x7f060020;
		public static int abc_activity_chooser_view_see_all=0x7f06002a;
		public static int abc_activitychooserview_choose_application=0x7f060029;
		public static int abc_searchview_description_clear=0x7f060026;
		public static int abc_searchview_description_query=0x7f060025;
		public static int abc_searchview_description_search=0x7f060024;
		public static int abc_searchview_description_submit=0x7f060027;
		public static int abc_searchview_description_voice=0x7f060028;
		public static int abc_shareactionprovider_share_with=0x7f06002c;
		public static int abc_shareactionprovider_share_with_application=0x7f06002b;
		public static int app_name=0x7f060060;
		public static int auth_client_needs_enabling_title=0x7f060001;
		public static int auth_client_needs_installation_title=0x7f060002;
		public static int auth_client_needs_update_title=0x7f060003;
		public static int auth_client_play_services_err_notification_msg=0x7f060004;
		public static int auth_client_requested_by_msg=0x7f060005;
		public static int auth_client_using_bad_version_title=0x7f060000;
		public static int channel_overlay_channel_title=0x7f060066;
		public static int channel_overlay_play_alt=0x7f060064;
		public static int channel_overlay_share_alt=0x7f060065;
		public static int channel_overlay_video_title=0x7f060063;
		public static int channel_overlay_you_are_watching=0x7f060061;
		public static int channel_overlay_you_just_watched=0x7f060062;
		public static int chromecast_connection_failed=0x7f060067;
		public static int chromecast_connection_failed_network_error=0x7f060068;
		public static int chromecast_device_status_connected=0x7f06006a;
		public static int chromecast_device_status_connecting=0x7f06006b;
		public static int chromecast_device_status_disabled=0x7f06006c;
		public static int chromecast_device_status_enabled=0x7f06006d;
		public static int chromecast_device_status_selected=0x7f06006e;
		public static int chromecast_menu_header=0x7f060069;
		public static int chromecast_stop_casting=0x7f06006f;
		public static int common_google_play_services_enable_button=0x7f060011;
		public static int common_google_play_services_enable_text=0x7f060010;
		public static int common_google_play_services_enable_title=0x7f06000f;
		public static int common_google_play_services_error_notification_requested_by_msg=0x7f06000a;
		public static int common_google_play_services_install_button=0x7f06000e;
		public static int common_google_play_services_install_text_phone=0x7f06000c;
		public static int common_google_play_services_install_text_tablet=0x7f06000d;
		public static int common_google_play_services_install_title=0x7f06000b;
		public static int common_google_play_services_invalid_account_text=0x7f060017;
		public static int common_google_play_services_invalid_account_title=0x7f060016;
		public static int common_google_play_services_needs_enabling_title=0x7f060009;
		public static int common_google_play_services_network_error_text=0x7f060015;
		public static int common_google_play_services_network_error_title=0x7f060014;
		public static int common_google_play_services_notification_needs_installation_title=0x7f060007;
		public static int common_google_play_services_notification_needs_update_title=0x7f060008;
		public static int common_google_play_services_notification_ticker=0x7f060006;
		public static int common_google_play_services_unknown_issue=0x7f060018;
		public static int common_google_play_services_unsupported_date_text=0x7f06001b;
		public static int common_google_play_services_unsupported_text=0x7f06001a;
		public static int common_google_play_services_unsupported_title=0x7f060019;
		public static int common_google_play_services_update_button=0x7f06001c;
		public static int common_google_play_services_update_text=0x7f060013;
		public static int common_google_play_services_update_title=0x7f060012;
		public static int common_signin_button_text=0x7f06001d;
		public static int common_signin_button_text_long=0x7f06001e;
		public static int end_of_channel_back=0x7f060096;
		public static int end_of_channel_get_downloads=0x7f060095;
		public static int end_of_channel_header=0x7f060093;
		public static int end_of_channel_subheader=0x7f060094;
		public static int favorites_channel_id=0x7f060091;
		public static int favorites_channel_title=0x7f060092;
		public static int modal_cancel_text=0x7f060098;
		public static int mr_media_route_button_content_description=0x7f06002f;
		public static int mr_media_route_chooser_searching=0x7f060031;
		public static int mr_media_route_chooser_title=0x7f060030;
		public static int mr_media_route_controller_disconnect=0x7f060032;
		public static int mr_system_route_name=0x7f06002d;
		public static int mr_user_route_category_name=0x7f06002e;
		public static int no_internet_connect_button=0x7f060076;
		public static int no_internet_finish_button=0x7f060077;
		public static int no_internet_subtext=0x7f060075;
		public static int no_internet_text=0x7f060074;
		public static int no_wifi_accept_button=0x7f060072;
		public static int no_wifi_ignore_button=0x7f060073;
		public static int no_wifi_subtext=0x7f060071;
		public static int no_wifi_text=0x7f060070;
		public static int offline_channel_id=0x7f06008a;
		public static int offline_channel_title=0x7f06008b;
		public static int offline_delete_failed=0x7f06008c;
		public static int offline_syncing_canceled=0x7f06008d;
		public static int offline_syncing_in_progress=0x7f06008e;
		public static int offline_syncing_no_wifi=0x7f060090;
		public static int offline_syncing_start=0x7f06008f;
		public static int settings_account=0x7f060078;
		public static int settings_account_free_trial=0x7f060079;
		public static int settings_back=0x7f06007a;
		public static int settings_downloads=0x7f06007b;
		public static int settings_downloads_cancel=0x7f06007c;
		public static int settings_downloads_delete=0x7f06007d;
		public static int settings_downloads_enabled=0x7f06007e;
		public static int settings_downloads_limit=0x7f06007f;
		public static int settings_downloads_limit_mb=0x7f060080;
		public static int settings_downloads_sync_now=0x7f060081;
		public static int settings_downloads_syncing=0x7f060082;
		public static int settings_downloads_syncing_update=0x7f060083;
		public static int settings_notifications=0x7f060084;
		public static int settings_notifications_enabled=0x7f060085;
		public static int settings_section_divider=0x7f060086;
		public static int settings_switch_off=0x7f060087;
		public static int settings_switch_on=0x7f060088;
		public static int video_no_title=0x7f060089;
		public static int video_playback_error=0x7f060097;
		public static int wallet_buy_button_place_holder=0x7f06001f;
	}
	public static final class style {
		public static int TextAppearance_AppCompat_Base_CompactMenu_Dialog=0x7f0a0067;
		public static int TextAppearance_AppCompat_Base_SearchResult=0x7f0a0071;
		public static int TextAppearance_AppCompat_Base_SearchResult_Subtitle=0x7f0a0073;
		public static int TextAppearance_AppCompat_Base_SearchResult_Title=0x7f0a0072;
		public static int TextAppearance_AppCompat_Base_Widget_PopupMenu_Large=0x7f0a006d;
		public static int TextAppearance_AppCompat_Base_Widget_PopupMenu_Small=0x7f0a006e;
		public static int TextAppearance_AppCompat_Light_Base_SearchResult=0x7f0a0074;
		public static int TextAppearance_AppCompat_Light_Base_SearchResult_Subtitle=0x7f0a0076;
		public static int TextAppearance_AppCompat_Light_Base_SearchResult_Title=0x7f0a0075;
		public static int TextAppearance_AppCompat_Light_Base_Widget_PopupMenu_Large=0x7f0a006f;
		public static int TextAppearance_AppCompat_Light_Base_Widget_PopupMenu_Small=0x7f0a0070;
		public static int TextAppearance_AppCompat_Light_SearchResult_Subtitle=0x7f0a0039;
		public static int TextAppearance_AppCompat_Light_SearchResult_Title=0x7f0a0038;
		public static int TextAppearance_AppCompat_Light_Widget_PopupMenu_Large=0x7f0a0034;
		public static int TextAppearance_AppCompat_Light_Widget_PopupMenu_Small=0x7f0a0035;
		public static int TextAppearance_AppCompat_SearchResult_Subtitle=0x7f0a0037;
		public static int TextAppearance_AppCompat_SearchResult_Title=0x7f0a0036;
		public static int TextAppearance_AppCompat_Widget_ActionBar_Menu=0x7f0a001e;
		public static int TextAppearance_AppCompat_Widget_ActionBar_Subtitle=0x7f0a000a;
		public static int TextAppearance_AppCompat_Widget_ActionBar_Subtitle_Inverse=0x7f0a000c;
		public static int TextAppearance_AppCompat_Widget_ActionBar_Title=0x7f0a0009;
		public static int TextAppearance_AppCompat_Widget_ActionBar_Title_Inverse=0x7f0a000b;
		public static int TextAppearance_AppCompat_Widget_ActionMode_Subtitle=0x7f0a0022;
		public static int TextAppearance_AppCompat_Widget_ActionMode_Subtitle_Inverse=0x7f0a0024;
		public static int TextAppearance_AppCompat_Widget_ActionMode_Title=0x7f0a0021;
		public static int TextAppearance_AppCompat_Widget_ActionMode_Title_Inverse=0x7f0a0023;
		public static int TextAppearance_AppCompat_Widget_Base_ActionBar_Menu=0x7f0a0058;
		public static int TextAppearance_AppCompat_Widget_Base_ActionBar_Subtitle=0x7f0a005a;
		public static int TextAppearance_AppCompat_Widget_Base_ActionBar_Subtitle_Inverse=0x7f0a005c;
		public static int TextAppearance_AppCompat_Widget_Base_ActionBar_Title=0x7f0a0059;
		public static int TextAppearance_AppCompat_Widget_Base_ActionBar_Title_Inverse=0x7f0a005b;
		public static int TextAppearance_AppCompat_Widget_Base_ActionMode_Subtitle=0x7f0a0055;
		public static int TextAppearance_AppCompat_Widget_Base_ActionMode_Subtitle_Inverse=0x7f0a0057;
		public static int TextAppearance_AppCompat_Widget_Base_ActionMode_Title=0x7f0a0054;
		public static int TextAppearance_AppCompat_Widget_Base_ActionMode_Title_Inverse=0x7f0a0056;
		public static int TextAppearance_AppCompat_Widget_Base_DropDownItem=0x7f0a0065;
		public static int TextAppearance_AppCompat_Widget_DropDownItem=0x7f0a0025;
		public static int TextAppearance_AppCompat_Widget_PopupMenu_Large=0x7f0a0032;
		public static int TextAppearance_AppCompat_Widget_PopupMenu_Small=0x7f0a0033;
		public static int TextAppearance_Widget_AppCompat_Base_ExpandedMenu_Item=0x7f0a0066;
		public static int TextAppearance_Widget_AppCompat_ExpandedMenu_Item=0x7f0a002c;
		public static int Theme_AppCompat=0x7f0a007b;
		public static int Theme_AppCompat_Base_CompactMenu=0x7f0a0087;
		public static int Theme_AppCompat_Base_CompactMenu_Dialog=0x7f0a0088;
		public static int Theme_AppCompat_CompactMenu=0x7f0a0080;
		public static int Theme_AppCompat_CompactMenu_Dialog=0x7f0a0081;
		public static int Theme_AppCompat_DialogWhenLarge=0x7f0a007e;
		public static int Theme_AppCompat_Light=0x7f0a007c;
		public static int Theme_AppCompat_Light_DarkActionBar=0x7f0a007d;
		public static int Theme_AppCompat_Light_DialogWhenLarge=0x7f0a007f;
		public static int Theme_Base=0x7f0a0082;
		public static int Theme_Base_AppCompat=0x7f0a0084;
		public static int Theme_Base_AppCompat_DialogWhenLarge=0x7f0a0089;
		public static int Theme_Base_AppCompat_DialogWhenLarge_Base=0x7f0a008d;
		public static int Theme_Base_AppCompat_Dialog_FixedSize=0x7f0a008b;
		public static int Theme_Base_AppCompat_Dialog_Light_FixedSize=0x7f0a008c;
		public static int Theme_Base_AppCompat_Light=0x7f0a0085;
		public static int Theme_Base_AppCompat_Light_DarkActionBar=0x7f0a0086;
		public static int Theme_Base_AppCompat_Light_DialogWhenLarge=0x7f0a008a;
		public static int Theme_Base_AppCompat_Light_DialogWhenLarge_Base=0x7f0a008e;
		public static int Theme_Base_Light=0x7f0a0083;
		public static int Theme_MediaRouter=0x7f0a0091;
		public static int Theme_MediaRouter_Light=0x7f0a0092;
		public static int WalletFragmentDefaultButtonTextAppearance=0x7f0a0002;
		public static int WalletFragmentDefaultDetailsHeaderTextAppearance=0x7f0a0001;
		public static int WalletFragmentDefaultDetailsTextAppearance=0x7f0a0000;
		public static int WalletFragmentDefaultStyle=0x7f0a0003;
		public static int Widget_AppCompat_ActionBar=0x7f0a0004;
		public static int Widget_AppCompat_ActionBar_Solid=0x7f0a0006;
		public static int Widget_AppCompat_ActionBar_TabBar=0x7f0a0015;
		public static int Widget_AppCompat_ActionBar_TabText=0x7f0a001b;
		public static int Widget_AppCompat_ActionBar_TabView=0x7f0a0018;
		public static int Widget_AppCompat_ActionButton=0x7f0a000f;
		public static int Widget_AppCompat_ActionButton_CloseMode=0x7f0a0011;
		public static int Widget_AppCompat_ActionButton_Overflow=0x7f0a0013;
		public static int Widget_AppCompat_ActionMode=0x7f0a001f;
		public static int Widget_AppCompat_ActivityChooserView=0x7f0a003c;
		public static int Widget_AppCompat_AutoCompleteTextView=0x7f0a003a;
		public static int Widget_AppCompat_Base_ActionBar=0x7f0a003e;
		public static int Widget_AppCompat_Base_ActionBar_Solid=0x7f0a0040;
		public static int Widget_AppCompat_Base_ActionBar_TabBar=0x7f0a0049;
		public static int Widget_AppCompat_Base_ActionBar_TabText=0x7f0a004f;
		public static int Widget_AppCompat_Base_ActionBar_TabView=0x7f0a004c;
		public static int Widget_AppCompat_Base_ActionButton=0x7f0a0043;
		public static int Widget_AppCompat_Base_ActionButton_CloseMode=0x7f0a0045;
		public static int Widget_AppCompat_Base_ActionButton_Overflow=0x7f0a0047;
		public static int Widget_AppCompat_Base_ActionMode=0x7f0a0052;
		public static int Widget_AppCompat_Base_ActivityChooserView=0x7f0a0079;
		public static int Widget_AppCompat_Base_AutoCompleteTextView=0x7f0a0077;
		public static int Widget_AppCompat_Base_DropDownItem_Spinner=0x7f0a0061;
		public static int Widget_AppCompat_Base_ListPopupWindow=0x7f0a0069;
		public static int Widget_AppCompat_Base_ListView_DropDown=0x7f0a0063;
		public static int Widget_AppCompat_Base_ListView_Menu=0x7f0a0068;
		public static int Widget_AppCompat_Base_PopupMenu=0x7f0a006b;
		public static int Widget_AppCompat_Base_ProgressBar=0x7f0a005e;
		public static int Widget_AppCompat_Base_ProgressBar_Horizontal=0x7f0a005d;
		public static int Widget_AppCompat_Base_Spinner=0x7f0a005f;
		public static int Widget_AppCompat_DropDownItem_Spinner=0x7f0a0028;
		public static int Widget_AppCompat_Light_ActionBar=0x7f0a0005;
		public static int Widget_AppCompat_Light_ActionBar_Solid=0x7f0a0007;
		public static int Widget_AppCompat_Light_ActionBar_Solid_Inverse=0x7f0a0008;
		public static int Widget_AppCompat_Light_ActionBar_TabBar=0x7f0a0016;
		public static int Widget_AppCompat_Light_ActionBar_TabBar_Inverse=0x7f0a0017;
		public static int Widget_AppCompat_Light_ActionBar_TabText=0x7f0a001c;
		public static int Widget_AppCompat_Light_ActionBar_TabText_Inverse=0x7f0a001d;
		public static int Widget_AppCompat_Light_ActionBar_TabView=0x7f0a0019;
		public static int Widget_AppCompat_Light_ActionBar_TabView_Inverse=0x7f0a001a;
		public static int Widget_AppCompat_Light_ActionButton=0x7f0a0010;
		public static int Widget_AppCompat_Light_ActionButton_CloseMode=0x7f0a0012;
		public static int Widget_AppCompat_Light_ActionButton_Overflow=0x7f0a0014;
		public static int Widget_AppCompat_Light_ActionMode_Inverse=0x7f0a0020;
		public static int Widget_AppCompat_Light_ActivityChooserView=0x7f0a003d;
		public static int Widget_AppCompat_Light_AutoCompleteTextView=0x7f0a003b;
		public static int Widget_AppCompat_Light_Base_ActionBar=0x7f0a003f;
		public static int Widget_AppCompat_Light_Base_ActionBar_Solid=0x7f0a0041;
		public static int Widget_AppCompat_Light_Base_ActionBar_Solid_Inverse=0x7f0a0042;
		public static int Widget_AppCompat_Light_Base_ActionBar_TabBar=0x7f0a004a;
		public static int Widget_AppCompat_Light_Base_ActionBar_TabBar_Inverse=0x7f0a004b;
		public static int Widget_AppCompat_Light_Base_ActionBar_TabText=0x7f0a0050;
		public static int Widget_AppCompat_Light_Base_ActionBar_TabText_Inverse=0x7f0a0051;
		public static int Widget_AppCompat_Light_Base_ActionBar_TabView=0x7f0a004d;
		public static int Widget_AppCompat_Light_Base_ActionBar_TabView_Inverse=0x7f0a004e;
		public static int Widget_AppCompat_Light_Base_ActionButton=0x7f0a0044;
		public static int Widget_AppCompat_Light_Base_ActionButton_CloseMode=0x7f0a0046;
		public static int Widget_AppCompat_Light_Base_ActionButton_Overflow=0x7f0a0048;
		public static int Widget_AppCompat_Light_Base_ActionMode_Inverse=0x7f0a0053;
		public static int Widget_AppCompat_Light_Base_ActivityChooserView=0x7f0a007a;
		public static int Widget_AppCompat_Light_Base_AutoCompleteTextView=0x7f0a0078;
		public static int Widget_AppCompat_Light_Base_DropDownItem_Spinner=0x7f0a0062;
		public static int Widget_AppCompat_Light_Base_ListPopupWindow=0x7f0a006a;
		public static int Widget_AppCompat_Light_Base_ListView_DropDown=0x7f0a0064;
		public static int Widget_AppCompat_Light_Base_PopupMenu=0x7f0a006c;
		public static int Widget_AppCompat_Light_Base_Spinner=0x7f0a0060;
		public static int Widget_AppCompat_Light_DropDownItem_Spinner=0x7f0a0029;
		public static int Widget_AppCompat_Light_ListPopupWindow=0x7f0a002e;
		public static int Widget_AppCompat_Light_ListView_DropDown=0x7f0a002b;
		public static int Widget_AppCompat_Light_PopupMenu=0x7f0a0030;
		public static int Widget_AppCompat_Light_Spinner_DropDown_ActionBar=0x7f0a0027;
		public static int Widget_AppCompat_ListPopupWindow=0x7f0a002d;
		public static int Widget_AppCompat_ListView_DropDown=0x7f0a002a;
		public static int Widget_AppCompat_ListView_Menu=0x7f0a0031;
		public static int Widget_AppCompat_PopupMenu=0x7f0a002f;
		public static int Widget_AppCompat_ProgressBar=0x7f0a000e;
		public static int Widget_AppCompat_ProgressBar_Horizontal=0x7f0a000d;
		public static int Widget_AppCompat_Spinner_DropDown_ActionBar=0x7f0a0026;
		public static int Widget_MediaRouter_Light_MediaRouteButton=0x7f0a0090;
		public static int Widget_MediaRouter_MediaRouteButton=0x7f0a008f;
	}
	public static final class styleable {
		public static final int[] ActionBar=new int[]{
			0x7f010045,
			0x7f010046,
			0x7f010047,
			0x7f010048,
			0x7f010049,
			0x7f01004a,
			0x7f01004b,
			0x7f01004c,
			0x7f01004d,
			0x7f01004e,
			0x7f01004f,
			0x7f010050,
			0x7f010051,
			0x7f010052,
			0x7f010053,
			0x7f010054,
			0x7f010055,
			0x7f010056,
			0x7f010057
		};
		public static final int[] ActionBarLayout=new int[]{
			0x010100b3
		};
		public static final int[] ActionBarWindow=new int[]{
			0x7f010020,
			0x7f010021,
			0x7f010022,
			0x7f010023,
			0x7f010024,
			0x7f010025,
			0x7f010026
		};
		public static final int[] ActionMenuItemView=new int[]{
			0x0101013f
		};
		public static final int[] ActionMenuView=new int[]{
		};
		public static final int[] ActionMode=new int[]{
			0x7f010046,
			0x7f01004a,
			0x7f01004b,
			0x7f01004f,
			0x7f010051
		};
		public static final int[] ActivityChooserView=new int[]{
			0x7f01008a,
			0x7f01008b
		};
		public static final int[] AdsAttrs=new int[]{
			0x7f010000,
			0x7f010001,
			0x7f010002
		};
		public static final int[] CompatTextView=new int[]{
			0x7f01008d
		};
		public static final int[] LinearLayoutICS=new int[]{
			0x7f01004e,
			0x7f010075,
			0x7f010076
		};
		public static final int[] MapAttrs=new int[]{
			0x7f010003,
			0x7f010004,
			0x7f010005,
			0x7f010006,
			0x7f010007,
			0x7f010008,
			0x7f010009,
			0x7f01000a,
			0x7f01000b,
			0x7f01000c,
			0x7f01000d,
			0x7f01000e,
			0x7f01000f,
			0x7f010010
		};
		public static final int[] MediaRouteButton=new int[]{
			0x0101013f,
			0x01010140,
			0x7f01008e
		};
		public static final int[] MenuGroup=new int[]{
			0x0101000e,
			0x010100d0,
			0x01010194,
			0x010101de,
			0x010101df,
			0x010101e0
		};
		public static final int[] MenuItem=new int[]{
			0x01010002,
			0x0101000e,
			0x010100d0,
			0x01010106,
			0x01010194,
			0x010101de,
			0x010101df,
			0x010101e1,
			0x010101e2,
			0x010101e3,
			0x010101e4,
			0x010101e5,
			0x0101026f,
			0x7f01006d,
			0x7f01006e,
			0x7f01006f,
			0x7f010070
		};
		public static final int[] MenuView=new int[]{
			0x010100ae,
			0x0101012c,
			0x0101012d,
			0x0101012e,
			0x0101012f,
			0x01010130,
			0x01010131,
			0x01010435
		};
		public static final int[] SearchView=new int[]{
			0x0101011f,
			0x01010220,
			0x01010264,
			0x7f01007a,
			0x7f01007b
		};
		public static final int[] Spinner=new int[]{
			0x010100af,
			0x01010175,
			0x01010176,
			0x01010262,
			0x010102ac,
			0x010102ad,
			0x7f010071,
			0x7f010072,
			0x7f010073,
			0x7f010074
		};
		public static final int[] Theme=new int[]{
			0x7f010067,
			0x7f010068,
			0x7f010069,
			0x7f01006a,
			0x7f01006b,
			0x7f01006c
		};
		public static final int[] View=new int[]{
			0x010100da,
			0x7f010058,
			0x7f010059
		};
		public static final int[] WalletFragmentOptions=new int[]{
			0x7f010011,
			0x7f010012,
			0x7f010013,
			0x7f010014
		};
		public static final int[] WalletFragmentStyle=new int[]{
			0x7f010015,
			0x7f010016,
			0x7f010017,
			0x7f010018,
			0x7f010019,
			0x7f01001a,
			0x7f01001b,
			0x7f01001c,
			0x7f01001d,
			0x7f01001e,
			0x7f01001f
		};
		public static int ActionBarLayout_android_layout_gravity=0;
		public static int ActionBarWindow_windowActionBar=0;
		public static int ActionBarWindow_windowActionBarOverlay=1;
		public static int ActionBarWindow_windowFixedHeightMajor=6;
		public static int ActionBarWindow_windowFixedHeightMinor=4;
		public static int ActionBarWindow_windowFixedWidthMajor=3;
		public static int ActionBarWindow_windowFixedWidthMinor=5;
		public static int ActionBarWindow_windowSplitActionBar=2;
		public static int ActionBar_background=10;
		public static int ActionBar_backgroundSplit=12;
		public static int ActionBar_backgroundStacked=11;
		public static int ActionBar_customNavigationLayout=13;
		public static int ActionBar_displayOptions=3;
		public static int ActionBar_divider=9;
		public static int ActionBar_height=1;
		public static int ActionBar_homeLayout=14;
		public static int ActionBar_icon=7;
		public static int ActionBar_indeterminateProgressStyle=16;
		public static int ActionBar_itemPadding=18;
		public static int ActionBar_logo=8;
		public static int ActionBar_navigationMode=2;
		public static int ActionBar_progressBarPadding=17;
		public static int ActionBar_progressBarStyle=15;
		public static int ActionBar_subtitle=4;
		public static int ActionBar_subtitleTextStyle=6;
		public static int ActionBar_title=0;
		public static int ActionBar_titleTextStyle=5;
		public static int ActionMenuItemView_android_minWidth=0;
		public static int ActionMode_background=3;
		public static int ActionMode_backgroundSplit=4;
		public static int ActionMode_height=0;
		public static int ActionMode_subtitleTextStyle=2;
		public static int ActionMode_titleTextStyle=1;
		public static int ActivityChooserView_expandActivityOverflowButtonDrawable=1;
		public static int ActivityChooserView_initialActivityCount=0;
		public static int AdsAttrs_adSize=0;
		public static int AdsAttrs_adSizes=1;
		public static int AdsAttrs_adUnitId=2;
		public static int CompatTextView_textAllCaps=0;
		public static int LinearLayoutICS_divider=0;
		public static int LinearLayoutICS_dividerPadding=2;
		public static int LinearLayoutICS_showDividers=1;
		public static int MapAttrs_cameraBearing=1;
		public static int MapAttrs_cameraTargetLat=2;
		public static int MapAttrs_cameraTargetLng=3;
		public static int MapAttrs_cameraTilt=4;
		public static int MapAttrs_cameraZoom=5;
		public static int MapAttrs_mapType=0;
		public static int MapAttrs_uiCompass=6;
		public static int MapAttrs_uiRotateGestures=7;
		public static int MapAttrs_uiScrollGestures=8;
		public static int MapAttrs_uiTiltGestures=9;
		public static int MapAttrs_uiZoomControls=10;
		public static int MapAttrs_uiZoomGestures=11;
		public static int MapAttrs_useViewLifecycle=12;
		public static int MapAttrs_zOrderOnTop=13;
		public static int MediaRouteButton_android_minHeight=1;
		public static int MediaRouteButton_android_minWidth=0;
		public static int MediaRouteButton_externalRouteEnabledDrawable=2;
		public static int MenuGroup_android_checkableBehavior=5;
		public static int MenuGroup_android_enabled=0;
		public static int MenuGroup_android_id=1;
		public static int MenuGroup_android_menuCategory=3;
		public static int MenuGroup_android_orderInCategory=4;
		public static int MenuGroup_android_visible=2;
		public static int MenuItem_actionLayout=14;
		public static int MenuItem_actionProviderClass=16;
		public static int MenuItem_actionViewClass=15;
		public static int MenuItem_android_alphabeticShortcut=9;
		public static int MenuItem_android_checkable=11;
		public static int MenuItem_android_checked=3;
		public static int MenuItem_android_enabled=1;
		public static int MenuItem_android_icon=0;
		public static int MenuItem_android_id=2;
		public static int MenuItem_android_menuCategory=5;
		public static int MenuItem_android_numericShortcut=10;
		public static int MenuItem_android_onClick=12;
		public static int MenuItem_android_orderInCategory=6;
		public static int MenuItem_android_title=7;
		public static int MenuItem_android_titleCondensed=8;
		public static int MenuItem_android_visible=4;
		public static int MenuItem_showAsAction=13;
		public static int MenuView_android_headerBackground=4;
		public static int MenuView_android_horizontalDivider=2;
		public static int MenuView_android_itemBackground=5;
		public static int MenuView_android_itemIconDisabledAlpha=6;
		public static int MenuView_android_itemTextAppearance=1;
		public static int MenuView_android_preserveIconSpacing=7;
		public static int MenuView_android_verticalDivider=3;
		public static int MenuView_android_windowAnimationStyle=0;
		public static int SearchView_android_imeOptions=2;
		public static int SearchView_android_inputType=1;
		public static int SearchView_android_maxWidth=0;
		public static int SearchView_iconifiedByDefault=3;
		public static int SearchView_queryHint=4;
		public static int Spinner_android_dropDownHorizontalOffset=4;
		public static int Spinner_android_dropDownSelector=1;
		public static int Spinner_android_dropDownVerticalOffset=5;
		public static int Spinner_android_dropDownWidth=3;
		public static int Spinner_android_gravity=0;
		public static int Spinner_android_popupBackground=2;
		public static int Spinner_disableChildrenWhenDisabled=9;
		public static int Spinner_popupPromptView=8;
		public static int Spinner_prompt=6;
		public static int Spinner_spinnerMode=7;
		public static int Theme_actionDropDownStyle=0;
		public static int Theme_dropdownListPreferredItemHeight=1;
		public static int Theme_listChoiceBackgroundIndicator=5;
		public static int Theme_panelMenuListTheme=4;
		public static int Theme_panelMenuListWidth=3;
		public static int Theme_popupMenuStyle=2;
		public static int View_android_focusable=0;
		public static int View_paddingEnd=2;
		public static int View_paddingStart=1;
		public static int WalletFragmentOptions_environment=1;
		public static int WalletFragmentOptions_fragmentMode=3;
		public static int WalletFragmentOptions_fragmentStyle=2;
		public static int WalletFragmentOptions_theme=0;
		public static int WalletFragmentStyle_buyButtonAppearance=3;
		public static int WalletFragmentStyle_buyButtonHeight=0;
		public static int WalletFragmentStyle_buyButtonText=2;
		public static int WalletFragmentStyle_buyButtonWidth=1;
		public static int WalletFragmentStyle_maskedWalletDetailsBackground=6;
		public static int WalletFragmentStyle_maskedWalletDetailsButtonBackground=8;
		public static int WalletFragmentStyle_maskedWalletDetailsButtonTextAppearance=7;
		public static int WalletFragmentStyle_maskedWalletDetailsHeaderTextAppearance=5;
		public static int WalletFragmentStyle_maskedWalletDetailsLogoImageType=10;
		public static int WalletFragmentStyle_maskedWalletDetailsLogoTextColor=9;
		public static int WalletFragmentStyle_maskedWalletDetailsTextAppearance=4;
	}
}
