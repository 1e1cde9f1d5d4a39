/*
 * Exposes the app's build-time configuration as static getters, each one a single lookup in the
 * given Context's resources, with no cache and no shared state, so every call reads the resource
 * again for that Context's configuration. Booleans, strings and integers come straight from their
 * resource types; two getters turn a string into an enum, and one reads a float through
 * TypedValue. A missing resource, or one of the wrong type, throws Resources.NotFoundException.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.util.TypedValue;

import com.ixtazo.twpublishing.R;

/**
 * The app's configuration. Each getter reads the resource of res/values/config.xml named after it
 * (snake case, without "get"); tablets get the values of values-sw600dp where it has them.
 */
public class TWAppManager {

    /**
     * getBoolean needs a bool resource; a string resource holding "true" is the wrong type and
     * throws NotFoundException.
     */
    public static boolean alwaysShowMultiDaySupplements(Context ctx) {
        return ctx.getResources().getBoolean(R.bool.always_show_multi_day_supplements);
    }

    public static boolean analyticsV2Available(Context ctx) {
        return ctx.getResources().getBoolean(R.bool.analytics_v2_available);
    }

    public static boolean appRotationIsEnabled(Context ctx) {
        return ctx.getResources().getBoolean(R.bool.app_rotation_is_enabled);
    }

    public static boolean doShowInAppSubscriptionImmediately(Context ctx) {
        return ctx.getResources().getBoolean(R.bool.do_show_in_app_subscription_immediately);
    }

    public static boolean enableNextgenSharing(Context ctx) {
        return ctx.getResources().getBoolean(R.bool.enable_nextgen_sharing);
    }

    public static boolean forgetPasswordAvailable(Context ctx) {
        return ctx.getResources().getBoolean(R.bool.forget_password_available);
    }

    /**
     * Returned exactly as stored; an empty resource gives "" and not null, so callers can
     * concatenate it without a null check.
     */
    public static String getAfterCurrencySymbol(Context ctx) {
        return ctx.getString(R.string.after_currency_symbol);
    }

    public static String getBeforeCurrencySymbol(Context ctx) {
        return ctx.getString(R.string.before_currency_symbol);
    }

    public static String getBillingPublicKey(Context ctx) {
        return ctx.getString(R.string.billing_public_key);
    }

    public static int getCategoryStyle(Context ctx) {
        return ctx.getResources().getInteger(R.integer.category_style);
    }

    public static String getEnrichmentHorizontalPosition(Context ctx) {
        return ctx.getString(R.string.enrichment_horizontal_position);
    }

    public static String getEnrichmentVerticalPosition(Context ctx) {
        return ctx.getString(R.string.enrichment_vertical_position);
    }

    /**
     * valueOf matches the constant name exactly and case-sensitively, so a config string that
     * names no constant throws IllegalArgumentException when the app runs, not when it is built.
     */
    public static TWHomeScreenCoverTypeEnum getHomeScreenCoverType(Context ctx) {
        return TWHomeScreenCoverTypeEnum.valueOf(ctx.getString(R.string.home_screen_cover_type));
    }

    public static int getHomeStyle(Context ctx) {
        return ctx.getResources().getInteger(R.integer.home_style);
    }

    /**
     * Same string-to-enum conversion as getHomeScreenCoverType; a name that is not in
     * TWHorsSerieValidationEnum throws on every call.
     */
    public static TWHorsSerieValidationEnum getHorsSerieValidation(Context ctx) {
        return TWHorsSerieValidationEnum.valueOf(ctx.getString(R.string.hors_serie_validation));
    }

    /**
     * This getter is the only one that reads a float; the resource has to be stored as a float
     * item, not as a dimension.
     */
    public static float getImageViewerMaxZoomScale(Context ctx) {
        TypedValue value = new TypedValue();
        // Passing true for resolveRefs follows a reference to another resource through to its
        // final value before it is read.
        ctx.getResources().getValue(R.dimen.image_viewer_max_zoom_scale, value, true);
        // getFloat reads the raw data bits as a float, so it gives the configured number only for
        // a TYPE_FLOAT value; a dimension with a unit such as dp would give a meaningless number.
        return value.getFloat();
    }

    /**
     * Returned as stored; it is not checked here or joined to the API base URL.
     */
    public static String getLiveNewsImageUrl(Context ctx) {
        return ctx.getString(R.string.live_news_image_url);
    }

    public static String getLiveNewsUrl(Context ctx) {
        return ctx.getString(R.string.live_news_url);
    }

    public static String getNewsAppPackageName(Context ctx) {
        return ctx.getString(R.string.news_app_package_name);
    }

    /**
     * A raw integer resource with no density scaling, unlike a dimen read through
     * getDimensionPixelSize.
     */
    public static int getNewspaperHeight(Context ctx) {
        return ctx.getResources().getInteger(R.integer.newspaper_height);
    }

    /**
     * Read apart from the height, so values-sw600dp can override one of them without the other.
     */
    public static int getNewspaperWidth(Context ctx) {
        return ctx.getResources().getInteger(R.integer.newspaper_width);
    }

    /**
     * The method name starts with get, but the resource is subscription_available, without that
     * prefix.
     */
    public static boolean getSubscriptionAvailable(Context ctx) {
        return ctx.getResources().getBoolean(R.bool.subscription_available);
    }

    public static int getSupplementsStyle(Context ctx) {
        return ctx.getResources().getInteger(R.integer.supplements_style);
    }

    public static boolean getUseDefaultDownloadToken(Context ctx) {
        return ctx.getResources().getBoolean(R.bool.use_default_download_token);
    }

    public static boolean hasCustomImageDisplayOrientation(Context ctx) {
        return ctx.getResources().getBoolean(R.bool.has_custom_image_display_orientation);
    }

    /**
     * A bool of its own, separate from the before and after currency symbol strings; the two
     * settings are not matched against each other here.
     */
    public static boolean hasEuroSignBeforePrice(Context ctx) {
        return ctx.getResources().getBoolean(R.bool.has_euro_sign_before_price);
    }

    public static boolean hasMediaId(Context ctx) {
        return ctx.getResources().getBoolean(R.bool.has_media_id);
    }

    public static boolean hasXiti(Context ctx) {
        return ctx.getResources().getBoolean(R.bool.has_xiti);
    }

    /**
     * Read without regard to hasXiti; true here with has_xiti false is not rejected.
     */
    public static boolean hasXitiCnilForced(Context ctx) {
        return ctx.getResources().getBoolean(R.bool.has_xiti_cnil_forced);
    }

    public static String inAppSubscriptionPrefix(Context ctx) {
        return ctx.getString(R.string.in_app_subscription_prefix);
    }

    public static boolean isAdsEnabled(Context ctx) {
        return ctx.getResources().getBoolean(R.bool.is_ads_enabled);
    }

    public static boolean isCustomLoginEnabled(Context ctx) {
        return ctx.getResources().getBoolean(R.bool.is_custom_login_enabled);
    }

    public static boolean isCustomNumeo(Context ctx) {
        return ctx.getResources().getBoolean(R.bool.is_custom_numeo);
    }

    public static boolean isHorsSeriesEnabledOnPhone(Context ctx) {
        return ctx.getResources().getBoolean(R.bool.is_hors_series_enabled_on_phone);
    }

    public static boolean isInAppBillingAvailable(Context ctx) {
        return ctx.getResources().getBoolean(R.bool.is_in_app_billing_available);
    }

    /**
     * Independent of isInAppBillingAvailable: each getter reads its own bool, and neither one
     * checks the other.
     */
    public static boolean isInAppSubscriptionAvailable(Context ctx) {
        return ctx.getResources().getBoolean(R.bool.is_in_app_subscription_available);
    }

    public static boolean isMultipleBrandProductApp(Context ctx) {
        return ctx.getResources().getBoolean(R.bool.is_multiple_brand_product_app);
    }

    public static boolean isNightEdition(Context ctx) {
        return ctx.getResources().getBoolean(R.bool.is_night_edition);
    }

    public static boolean isRegioDropdownHomeAvailable(Context ctx) {
        return ctx.getResources().getBoolean(R.bool.is_regio_dropdown_home_available);
    }

    public static boolean isReplicaCategoryUppercase(Context ctx) {
        return ctx.getResources().getBoolean(R.bool.is_replica_category_uppercase);
    }

    public static boolean isReplicaEnrichmentAvailable(Context ctx) {
        return ctx.getResources().getBoolean(R.bool.is_replica_enrichment_available);
    }

    public static boolean isSettingsAvailable(Context ctx) {
        return ctx.getResources().getBoolean(R.bool.is_settings_available);
    }

    public static boolean isSubscriptionValidateEmail(Context ctx) {
        return ctx.getResources().getBoolean(R.bool.is_subscription_validate_email);
    }

    public static boolean isSupplementBadgeCountsOptionalSupplementToo(Context ctx) {
        return ctx.getResources().getBoolean(R.bool.is_supplement_badge_counts_optional_supplement_too);
    }

    public static boolean isSupportedProductLogicEnabledForExtraPublications(Context ctx) {
        return ctx.getResources().getBoolean(R.bool.is_supported_product_logic_enabled_for_extra_publications);
    }

    public static boolean isTabletAvailable(Context ctx) {
        return ctx.getResources().getBoolean(R.bool.is_tablet_available);
    }

    /**
     * The method and the resource share the spelling nextgen_in_portrai_only, so renaming one
     * means renaming the other in config.xml and in any sw600dp override.
     */
    public static boolean nextgenInPortraiOnly(Context ctx) {
        return ctx.getResources().getBoolean(R.bool.nextgen_in_portrai_only);
    }

    public static boolean pdfArticleImagesAvailable(Context ctx) {
        return ctx.getResources().getBoolean(R.bool.pdf_article_images_available);
    }

    public static boolean pdfMultipleArticlesAvailable(Context ctx) {
        return ctx.getResources().getBoolean(R.bool.pdf_multiple_articles_available);
    }

    public static boolean phoneNewsupdatesAppLinkAvailable(Context ctx) {
        return ctx.getResources().getBoolean(R.bool.phone_newsupdates_app_link_available);
    }

    public static boolean replicaDisplayEnrichmentIcons(Context ctx) {
        return ctx.getResources().getBoolean(R.bool.replica_display_enrichment_icons);
    }

    public static boolean showCategoriesReader(Context ctx) {
        return ctx.getResources().getBoolean(R.bool.show_categories_reader);
    }

    public static boolean showFullImageViewerCaption(Context ctx) {
        return ctx.getResources().getBoolean(R.bool.show_full_image_viewer_caption);
    }

    public static boolean showProgressOnWebview(Context ctx) {
        return ctx.getResources().getBoolean(R.bool.show_progress_on_webview);
    }

    public static boolean showRegionAfterFirstStartup(Context ctx) {
        return ctx.getResources().getBoolean(R.bool.show_region_after_first_startup);
    }

    public static boolean useNameAsLabel(Context ctx) {
        return ctx.getResources().getBoolean(R.bool.use_name_as_label);
    }

    /**
     * A resource of its own, separate from use_name_as_label, so this value can differ from that
     * of useNameAsLabel.
     */
    public static boolean useNameAsLabelSpecialEdition(Context ctx) {
        return ctx.getResources().getBoolean(R.bool.use_name_as_label_special_edition);
    }

    public static boolean useUpperCaseSecondCategoryOnSideMenu(Context ctx) {
        return ctx.getResources().getBoolean(R.bool.use_upper_case_second_category_on_side_menu);
    }

    /**
     * Read as a plain integer; a value that is not declared as an integer resource throws
     * NotFoundException.
     */
    public static int xitiLevel2(Context ctx) {
        return ctx.getResources().getInteger(R.integer.xiti_level2);
    }
}
