/*
 * Stands in for the publisher's API server (session service, download server, covers, adverts,
 * live news and redirector), which is not reachable from here. JDK only; run it with
 *     java stubs/server/TWApiServer.java [port] [dataDir]      (defaults: 8765, stubs/server/data)
 * Tests start it in-process: TWApiServer.start(port, dataDir) ... server.stop().
 * Every answer is computed from the request and the data in stubs/server/data (plain JSON read at
 * start); what a request changes (sessions, orders, subscriptions, credits, regions) lives in memory
 * until stop, the files stay as they are.
 *
 * ENDPOINTS (base http://127.0.0.1:8765/, TWApiClient.getApiUrl; the app and this file keep ONE list)
 *
 * Session service: Session/SessionService.svc/json/<Action>, POST of a JSON object unless said
 * otherwise. Every JSON answer has "Status": "success" or "failed"; a failed one has "StatusMessage"
 * and, when the data gives one, "CustomStatusMessage" (shown to the user as is).
 * Every POST body starts as TWApiClient.getDefaultJsonPostObject():
 *     "SessionId" int (0: signed out), "UserId" int (0), "DeviceReference" String,
 *     "DeviceType" "AndroidPhone"|"AndroidTablet", "DownloadToken" String (the chosen region's, "" none)
 * A SessionId that is not 0 and not a live session answers failed "Session expired" (all actions).
 *
 *  Authenticate          + "Email", "Password", "Provider" (a user's provider, e.g. "PUBLISHER", "MEDIAID")
 *                        -> "UserId", "SessionId", "Email", "FirstName", "LastName", "Provider",
 *                           "HasMediaId" bool, "Credits" int, "FreeDownloads" int,
 *                           "SubscriptionId" String ("" none), "SubscriptionType" String ("" none),
 *                           "SubscriptionReference", "SubscriptionUserReference", "SubscriptionValidUntil"
 *                           ("yyyy-MM-dd" or ""), "DownloadToken" and "RegionName" of the user's region ("" none)
 *                        failed: "Wrong e-mail or password" (unknown e-mail, other password or provider)
 *  Request_Download      + "ContentPackageId" String, "PaymentMethod" ("Free", "Subscription", "InApp", ...),
 *                          "OrderId" ("0" for Free, the stored order id for InApp), "SubscriptionId"
 *                          (Subscription), "PaymentReference" (store purchase token), "PaymentConfirmationReference"
 *                          (store order id), "SubscriptionType" "GOOGLE" (InApp)
 *                        The package is granted when it is free (price 0), when the signed-in user's
 *                        subscription covers it (its format and download token, not expired), when the
 *                        user (or this device) has a paid order for it, when an InApp request carries a
 *                        PaymentReference (the order is then paid), or when the user (signed in) or the
 *                        device (signed out) has credits left (one is used). Otherwise it is refused.
 *                        -> granted: "DownloadStatus" "granted", "OrderID" int, "DownloadID" int,
 *                           "DownloadServer" "<base>Download/", "PaymentMethod" (what granted it)
 *                        -> refused: "Status" "success", "DownloadStatus" "refused", "OrderID" 0,
 *                           "DownloadID" 0, "DownloadServer" ""
 *                        failed: "Unknown content package"
 *  Request_Order         + "ContentPackageId" String, "ProductId" String,
 *                          "PaymentMethod" "InApp" (single issue) | "InAppSubscription" | "Restore"
 *                        -> "AllowAccess" bool, "OrderID" int. InApp: true when the package is already
 *                           granted as in Request_Download without a new payment (free, subscription,
 *                           paid order; credits are not used), else a pending order is opened (its id
 *                           is returned; a later InApp Request_Download with it pays it).
 *                           InAppSubscription: true when the user's subscription covers the package.
 *                           Restore: true for a signed-in user (the store's subscriptions may be attached).
 *                        failed: "Unknown content package" (InApp, InAppSubscription)
 *  Request_Subscription  + "PaymentReference" (store purchase token), "ProductId" (a channel product),
 *                          "SubscriptionType" "GOOGLE", "Restore" bool
 *                        -> "AllowAccess" bool, "SubscriptionId", "SubscriptionType", "SubscriptionReference",
 *                           "SubscriptionUserReference", "SubscriptionValidUntil". The user gets the product's
 *                           subscription; AllowAccess is false when the token already belongs to another user.
 *                        failed: "Not signed in", "Unknown product", "No purchase token"
 *  GetRegions            (GET or POST) -> "Regions": [{"RegionId" int, "Name", "DownloadToken"}]
 *  UpdateUserProfile     + "RegionDownloadToken", "RegionName"   (stores the region for the user, or for the
 *                          device when signed out) -> "DownloadToken", "RegionName"; failed: "Unknown region"
 *  UpdateUser/{userId}/{sessionId}/{email}/{firstname}/{lastname}/{days}   GET (the subscription banner form)
 *                        -> "ReturnCode" "ok" and "Credits" int: the e-mail is registered once and gets the
 *                           banner credits of settings.json for {days} days (added to the user when the
 *                           session is live); "ReturnCode" "error" and "Message" when already registered
 *                           or the e-mail is empty
 *  ForgotPassword        + "Email" -> success when a user has that e-mail (a reset mail is logged);
 *                        failed: "Unknown e-mail"
 *  GetAppSettings        -> "ChannelProducts": [{"ChannelProductReference", "ChannelProductDuration",
 *                           "ChannelProductPrice"}], "BrandPrefix", "SupportedNumeo" {"Daily", "Weekend",
 *                           "Sunday"} (ping URL templates with [date_parution]), "NextgenShareUrl" {"Url",
 *                           "UrlForEmail"} (templates with [ContentPackageId] [PublicationId] [PageNumber]
 *                           [ContentId])
 *
 *  -- for the editions (issue 6) --
 *  GetContentPackages    (the body's DownloadToken) -> "ContentPackages": [{"ContentPackageID" int,
 *                           "ContentPackageName", "ContentPackageFormat" ("Daily", "Weekend", "Sunday",
 *                           "Extra", "ExtraSubscription", "ExtraFree"), "ContentPackagePublicationDate"
 *                           "yyyy-MM-dd", "ContentPackagePrice" ("0", "1.20"), "ContentPackageiTunesID" (store
 *                           SKU), "DownloadToken", "ThumbnailPublicationPageID" int, "IsDaily" bool,
 *                           "HasTabletOptimized" bool, and for an edition whose supplements stay readable
 *                           some days "ContentPackageExpiryDate" "yyyy-MM-dd" (today + its readableDays:
 *                           the data's editions are dated in the past)}] newest first;
 *                        failed: "Unknown download token"
 *  GetPublicationList    + "ContentPackageId" -> "Publications": [{"PublicationID" int, "ContentPackageID",
 *                           "PublicationName", "PublicationType" ("Main"|"Supplement"), "PublicationTitleFormat"
 *                           ("PDF"|"TabletOptimized": the reader; a TabletOptimized publication has no pages, the
 *                           package's HtmlFile is its content), "PublicationPosition" int, "PublicationThumbnail"
 *                           int (page id, 0 without pages), "IsMain" bool,
 *                           "Optional" bool, "PageCount" int}]; failed: "Unknown content package"
 *  ReportOpenNewspaper   + "ContentPackageId", "PublicationId", "ReaderMode" ("PDF"|"TabletOptimized")
 *                        -> "OpenCount" int (opens of that publication so far)
 *  GetAdvertise          + "AdvertiseType" ("LiveNews"|"NewsDetail"), "Position" ("top"|"bottom"|"")
 *                        -> "Advertise": {"AdvertiseID" int, "AdvertiseType", "Position", "BodyXhtml"}
 *                           (the first advert of adverts.json for the type, position and DownloadToken);
 *                           failed: "No advertise"
 *  GetInterstitials      (the body's DownloadToken) -> "Adverts": [{"description" (ad unit id), "pageNumber" int}]
 *
 * Download server ("DownloadServer" of Request_Download), GET; a DownloadID that Request_Download did
 * not hand out answers 403 {"Status":"failed","StatusMessage":"Unknown download"}:
 *  Download/{DownloadID}/package.json  -> {"Status":"success", "ContentPackage": {as GetContentPackages},
 *      "Publications": [{as GetPublicationList, "Pages": [{"PublicationPageID" int, "PublicationID",
 *          "PageNumber" int, "PageCategory", "ExternalPageReference", "PdfFile" "pages/<pageId>.pdf",
 *          "ThumbnailFile" "thumbnails/<pageId>.png"}]}],
 *      "Contents": [{"ContentID" int, "PublicationID", "Category", "ContentItems": [{"ContentItemId" int,
 *          "ContentID", "ContentType" ("ContentItemText", "image/url", "video/url", "ad/url",
 *          "ContentItemImage", "ContentItemImageEnrichment"), "Title", "IntroText", "Author", "Byline",
 *          "HtmlText", "ContentItemUrl", "FileName" ("images/<id>.png" or "")}]}],
 *      "PublicationPageContents": [{"PublicationPageID", "PublicationID", "ContentID", "X", "Y", "Width",
 *          "Height" (0..1 of the page)}],
 *      "CoverFile" "cover.png", "HtmlFile" "html/index.html" and "HtmlPhoneFile" "html/index_phone.html", or "" (tablet-optimized edition)}
 *  Download/{DownloadID}/pages/{pageId}.pdf, thumbnails/{pageId}.png, cover.png, html/index.html, html/index_phone.html,
 *      images/{contentItemId}.png                            -> the files (application/pdf, image/png, text/html)
 * Other GETs:
 *  Cover/{contentPackageId}/{pageId}.png[?large=true]  -> the page's thumbnail (large: the cover) PNG; 404 unknown
 *  LiveNews/feed.json[?category=Name]   -> {"items":{"category":{"item":[{"hasImage" "1"|"0", "mwid", "title",
 *      "description" (HTML), "textdescription", "link", "pubDate" "yyyyMMddHHmmss" (left out for an
 *      item without one)}]}}} newest first, items without a date last
 *  LiveNews/imageResize.xhtml?contentID={mwid}&maxWidth=&maxHeight=   -> the item's PNG; 404 unknown
 *  Advertise/{AdvertiseID}.html           -> the advert's BodyXhtml as a page
 *  Redirector/{TYPE}  (ABOBANNER, PASSWORD_FORGOTTEN, PASSWORD_FORGOTTEN_MEDIAID, CUSTOM_LOGIN,
 *      CUSTOM_PAYWALL; query passed on) -> 302 to the type's URL in redirectors.json (relative ones on this
 *      server); 404 for a type without one
 *  Pages/{name}.html                      -> the small pages that redirectors.json points at
 *  Numeo/ping?edition=&date=              -> 200 "counted ..." (the SupportedNumeo templates of GetAppSettings)
 * "{base}" in a data string is replaced by this server's base URL when it is sent.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TWApiServer {

    static final String SESSION_SERVICE = "/Session/SessionService.svc/json/";

    private final File dataDir;
    private HttpServer httpServer;
    private ExecutorService executor;

    // the data, read at start; requests change only these in-memory copies
    private List<Map<String, Object>> users;
    private List<Map<String, Object>> devices;
    private List<Map<String, Object>> orders;
    private List<Map<String, Object>> regions;
    private List<Map<String, Object>> packages;
    private List<Map<String, Object>> adverts;
    private List<Map<String, Object>> interstitials;
    private List<Map<String, Object>> liveNews;
    private Map<String, Object> settings;
    private Map<String, Object> redirectors;

    private final Map<Integer, Map<String, Object>> sessions = new HashMap<>();
    private final Map<Integer, Integer> downloads = new HashMap<>();
    private final Map<String, Integer> openCounts = new HashMap<>();
    private final List<String> registeredEmails = new ArrayList<>();
    private int nextSessionId = 5001;
    private int nextOrderId = 8001;
    private int nextDownloadId = 9001;
    private int nextSubscription = 1;

    public TWApiServer(File dataDir) {
        this.dataDir = dataDir;
    }

    /** Starts a server on 127.0.0.1:port (0: a free port) with the data of dataDir. */
    public static TWApiServer start(int port, File dataDir) throws IOException {
        TWApiServer server = new TWApiServer(dataDir);
        server.load();
        server.httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "TWApiServer");
            t.setDaemon(true);
            return t;
        });
        server.httpServer.setExecutor(server.executor);
        server.httpServer.createContext("/", server.new Handler());
        server.httpServer.start();
        return server;
    }

    public void stop() {
        httpServer.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return httpServer.getAddress().getPort();
    }

    /** The base URL, ending with '/'. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File data = new File(args.length > 1 ? args[1] : "stubs/server/data");
        TWApiServer server = start(port, data);
        System.out.println("API stand-in on " + server.getBaseUrl() + " with data " + data.getAbsolutePath());
    }

    // ---------------------------------------------------------------- data

    @SuppressWarnings("unchecked")
    private void load() throws IOException {
        Map<String, Object> u = readJson("users.json");
        users = (List<Map<String, Object>>) u.get("users");
        devices = (List<Map<String, Object>>) u.get("devices");
        orders = (List<Map<String, Object>>) u.get("orders");
        regions = (List<Map<String, Object>>) readJson("regions.json").get("regions");
        packages = (List<Map<String, Object>>) readJson("packages.json").get("contentPackages");
        adverts = (List<Map<String, Object>>) readJson("adverts.json").get("adverts");
        interstitials = (List<Map<String, Object>>) readJson("interstitials.json").get("interstitials");
        liveNews = (List<Map<String, Object>>) readJson("livenews.json").get("items");
        settings = readJson("settings.json");
        redirectors = readJson("redirectors.json");
        for (Map<String, Object> o : orders) {
            nextOrderId = Math.max(nextOrderId, num(o.get("orderId")) + 1);
        }
        for (Map<String, Object> user : users) {
            if (Boolean.TRUE.equals(user.get("bannerRegistered"))) {
                registeredEmails.add(lower(str(user.get("email"))));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> readJson(String name) throws IOException {
        String text = new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
        return (Map<String, Object>) Json.parse(text);
    }

    // ---------------------------------------------------------------- dispatch

    private class Handler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                String path = exchange.getRequestURI().getRawPath();
                String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
                if (path.startsWith(SESSION_SERVICE)) {
                    String action = path.substring(SESSION_SERVICE.length());
                    Map<String, Object> answer;
                    synchronized (TWApiServer.this) {
                        answer = session(action, readBody(exchange), base, exchange);
                    }
                    if (answer == null) {
                        send(exchange, 404, "application/json", Json.write(failed("Unknown action")));
                    } else {
                        send(exchange, 200, "application/json; charset=utf-8", Json.write(answer));
                    }
                } else if (path.startsWith("/Download/")) {
                    synchronized (TWApiServer.this) {
                        download(exchange, path.substring("/Download/".length()));
                    }
                } else if (path.startsWith("/Cover/")) {
                    cover(exchange, path.substring("/Cover/".length()));
                } else if (path.startsWith("/LiveNews/")) {
                    liveNews(exchange, path.substring("/LiveNews/".length()));
                } else if (path.startsWith("/Advertise/")) {
                    advertisePage(exchange, path.substring("/Advertise/".length()), base);
                } else if (path.startsWith("/Redirector/")) {
                    redirect(exchange, path.substring("/Redirector/".length()), base);
                } else if (path.startsWith("/Pages/")) {
                    sendFile(exchange, new File(dataDir, "pages/" + safe(path.substring("/Pages/".length()))));
                } else if (path.startsWith("/Numeo/")) {
                    send(exchange, 200, "text/plain", "counted " + exchange.getRequestURI().getRawQuery());
                } else {
                    send(exchange, 404, "text/plain", "not found");
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                send(exchange, 500, "application/json", Json.write(failed("Server error: " + e)));
            } finally {
                exchange.close();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> readBody(HttpExchange exchange) throws IOException {
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8).trim();
        Map<String, Object> request = body.length() > 0 ? (Map<String, Object>) Json.parse(body) : new LinkedHashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    request.put(decode(pair.substring(0, eq).replace('+', ' ')), decode(pair.substring(eq + 1).replace('+', ' ')));
                }
            }
        }
        return request;
    }

    private Map<String, Object> session(String action, Map<String, Object> req, String base, HttpExchange exchange) {
        Map<String, Object> user = null;
        int sessionId = num(req.get("SessionId"));
        if (sessionId != 0) {
            user = sessions.get(sessionId);
            if (user == null) {
                return failed("Session expired");
            }
        }
        if (action.startsWith("UpdateUser/")) {
            return updateUser(action.substring("UpdateUser/".length()));
        }
        switch (action) {
            case "Authenticate":
                return authenticate(req);
            case "Request_Download":
                return requestDownload(req, user, base);
            case "Request_Order":
                return requestOrder(req, user);
            case "Request_Subscription":
                return requestSubscription(req, user);
            case "GetRegions":
                return getRegions();
            case "UpdateUserProfile":
                return updateUserProfile(req, user);
            case "GetAppSettings":
                return getAppSettings(base);
            case "ForgotPassword":
                return forgotPassword(req);
            case "GetContentPackages":
                return getContentPackages(req);
            case "GetPublicationList":
                return getPublicationList(req);
            case "ReportOpenNewspaper":
                return reportOpenNewspaper(req);
            case "GetAdvertise":
                return getAdvertise(req, base);
            case "GetInterstitials":
                return getInterstitials(req);
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- session service

    private Map<String, Object> forgotPassword(Map<String, Object> req) {
        for (Map<String, Object> user : users) {
            if (lower(str(user.get("email"))).equals(lower(str(req.get("Email"))))) {
                System.out.println("TWApiServer: password reset mail for " + user.get("email"));
                return success();
            }
        }
        return failed("Unknown e-mail");
    }

    private Map<String, Object> authenticate(Map<String, Object> req) {
        String email = str(req.get("Email"));
        for (Map<String, Object> user : users) {
            if (lower(str(user.get("email"))).equals(lower(email))
                    && str(user.get("password")).equals(str(req.get("Password")))
                    && str(user.get("provider")).equalsIgnoreCase(str(req.get("Provider")))) {
                int sessionId = nextSessionId++;
                sessions.put(sessionId, user);
                Map<String, Object> answer = success();
                answer.put("UserId", num(user.get("userId")));
                answer.put("SessionId", sessionId);
                answer.put("Email", user.get("email"));
                answer.put("FirstName", str(user.get("firstName")));
                answer.put("LastName", str(user.get("lastName")));
                answer.put("Provider", user.get("provider"));
                answer.put("HasMediaId", Boolean.TRUE.equals(user.get("hasMediaId")));
                answer.put("Credits", num(user.get("credits")));
                answer.put("FreeDownloads", num(user.get("freeDownloads")));
                putSubscription(answer, user);
                Map<String, Object> region = findRegion(str(user.get("regionDownloadToken")));
                answer.put("DownloadToken", region == null ? "" : region.get("downloadToken"));
                answer.put("RegionName", region == null ? "" : region.get("name"));
                return answer;
            }
        }
        return failed("Wrong e-mail or password");
    }

    @SuppressWarnings("unchecked")
    private void putSubscription(Map<String, Object> answer, Map<String, Object> user) {
        Map<String, Object> sub = (Map<String, Object>) user.get("subscription");
        answer.put("SubscriptionId", sub == null ? "" : str(sub.get("subscriptionId")));
        answer.put("SubscriptionType", sub == null ? "" : str(sub.get("type")));
        answer.put("SubscriptionReference", sub == null ? "" : str(sub.get("reference")));
        answer.put("SubscriptionUserReference", sub == null ? "" : str(sub.get("userReference")));
        answer.put("SubscriptionValidUntil", sub == null ? "" : str(sub.get("validUntil")));
    }

    private Map<String, Object> requestDownload(Map<String, Object> req, Map<String, Object> user, String base) {
        Map<String, Object> cp = findPackage(num(req.get("ContentPackageId")));
        if (cp == null) {
            return failed("Unknown content package");
        }
        String device = str(req.get("DeviceReference"));
        String grantedBy = null;
        Map<String, Object> order = null;
        if (price(cp) == 0) {
            grantedBy = "Free";
        } else if (covers(user, cp)) {
            grantedBy = "Subscription";
        } else if ((order = findOrder(user, device, cp, "paid")) != null) {
            grantedBy = "InApp";
        } else if ("InApp".equalsIgnoreCase(str(req.get("PaymentMethod"))) && str(req.get("PaymentReference")).length() > 0) {
            order = findOrder(user, device, cp, "pending");
            if (order == null) {
                order = newOrder(user, device, cp, str(req.get("ProductId")));
            }
            order.put("status", "paid");
            order.put("paymentMethod", "InApp");
            order.put("paymentReference", req.get("PaymentReference"));
            order.put("paymentConfirmationReference", str(req.get("PaymentConfirmationReference")));
            grantedBy = "InApp";
        } else {
            Map<String, Object> holder = user != null ? user : findDevice(device, false);
            if (holder != null && num(holder.get("credits")) > 0) {
                holder.put("credits", num(holder.get("credits")) - 1);
                order = newOrder(user, device, cp, "");
                order.put("status", "paid");
                order.put("paymentMethod", "Credit");
                grantedBy = "Credit";
            }
        }
        Map<String, Object> answer = success();
        if (grantedBy == null) {
            answer.put("DownloadStatus", "refused");
            answer.put("OrderID", 0);
            answer.put("DownloadID", 0);
            answer.put("DownloadServer", "");
            return answer;
        }
        int downloadId = nextDownloadId++;
        downloads.put(downloadId, num(cp.get("contentPackageId")));
        answer.put("DownloadStatus", "granted");
        answer.put("OrderID", order == null ? 0 : num(order.get("orderId")));
        answer.put("DownloadID", downloadId);
        answer.put("DownloadServer", base + "Download/");
        answer.put("PaymentMethod", grantedBy);
        return answer;
    }

    private Map<String, Object> requestOrder(Map<String, Object> req, Map<String, Object> user) {
        String method = str(req.get("PaymentMethod"));
        Map<String, Object> answer = success();
        if (method.equalsIgnoreCase("Restore")) {
            answer.put("AllowAccess", user != null);
            answer.put("OrderID", 0);
            return answer;
        }
        Map<String, Object> cp = findPackage(num(req.get("ContentPackageId")));
        if (cp == null) {
            return failed("Unknown content package");
        }
        if (method.equalsIgnoreCase("InAppSubscription")) {
            answer.put("AllowAccess", covers(user, cp));
            answer.put("OrderID", 0);
            return answer;
        }
        String device = str(req.get("DeviceReference"));
        Map<String, Object> paid = findOrder(user, device, cp, "paid");
        if (price(cp) == 0 || covers(user, cp) || paid != null) {
            answer.put("AllowAccess", true);
            answer.put("OrderID", paid == null ? 0 : num(paid.get("orderId")));
            return answer;
        }
        Map<String, Object> pending = findOrder(user, device, cp, "pending");
        if (pending == null) {
            pending = newOrder(user, device, cp, str(req.get("ProductId")));
        }
        answer.put("AllowAccess", false);
        answer.put("OrderID", num(pending.get("orderId")));
        return answer;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> requestSubscription(Map<String, Object> req, Map<String, Object> user) {
        if (user == null) {
            return failed("Not signed in");
        }
        Map<String, Object> product = null;
        for (Object p : (List<Object>) settings.get("channelProducts")) {
            if (str(((Map<String, Object>) p).get("reference")).equals(str(req.get("ProductId")))) {
                product = (Map<String, Object>) p;
            }
        }
        if (product == null) {
            return failed("Unknown product");
        }
        String token = str(req.get("PaymentReference"));
        if (token.length() == 0) {
            return failed("No purchase token");
        }
        Map<String, Object> answer = success();
        for (Map<String, Object> other : users) {
            Map<String, Object> sub = (Map<String, Object>) other.get("subscription");
            if (other != user && sub != null && token.equals(sub.get("paymentReference"))) {
                answer.put("AllowAccess", false);
                putSubscription(answer, user);
                return answer;
            }
        }
        Calendar until = Calendar.getInstance();
        until.add(Calendar.DAY_OF_MONTH, num(product.get("validDays")));
        Map<String, Object> sub = new LinkedHashMap<>();
        sub.put("subscriptionId", "GP-" + num(user.get("userId")) + "-" + nextSubscription++);
        sub.put("type", "GOOGLE");
        sub.put("reference", product.get("reference"));
        sub.put("userReference", "U-" + num(user.get("userId")));
        sub.put("formats", product.get("formats"));
        sub.put("downloadTokens", new ArrayList<Object>());
        sub.put("validUntil", new SimpleDateFormat("yyyy-MM-dd").format(until.getTime()));
        sub.put("paymentReference", token);
        user.put("subscription", sub);
        answer.put("AllowAccess", true);
        putSubscription(answer, user);
        return answer;
    }

    private Map<String, Object> getRegions() {
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> region : regions) {
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("RegionId", num(region.get("regionId")));
            r.put("Name", region.get("name"));
            r.put("DownloadToken", region.get("downloadToken"));
            list.add(r);
        }
        Map<String, Object> answer = success();
        answer.put("Regions", list);
        return answer;
    }

    private Map<String, Object> updateUserProfile(Map<String, Object> req, Map<String, Object> user) {
        Map<String, Object> region = findRegion(str(req.get("RegionDownloadToken")));
        if (region == null) {
            return failed("Unknown region");
        }
        Map<String, Object> holder = user != null ? user : findDevice(str(req.get("DeviceReference")), true);
        holder.put("regionDownloadToken", region.get("downloadToken"));
        Map<String, Object> answer = success();
        answer.put("DownloadToken", region.get("downloadToken"));
        answer.put("RegionName", region.get("name"));
        return answer;
    }

    private Map<String, Object> updateUser(String params) {
        String[] parts = params.split("/", -1);
        Map<String, Object> answer = new LinkedHashMap<>();
        String email = parts.length > 2 ? decode(parts[2]).trim() : "";
        if (parts.length != 6 || email.length() == 0) {
            answer.put("ReturnCode", "error");
            answer.put("Message", "No e-mail");
            return answer;
        }
        if (registeredEmails.contains(lower(email))) {
            answer.put("ReturnCode", "error");
            answer.put("Message", "Already registered");
            return answer;
        }
        registeredEmails.add(lower(email));
        int credits = num(settings.get("bannerCredits"));
        Map<String, Object> user = sessions.get(num(parts[1]));
        if (user != null && num(user.get("userId")) == num(parts[0])) {
            user.put("credits", num(user.get("credits")) + credits);
            credits = num(user.get("credits"));
        }
        answer.put("ReturnCode", "ok");
        answer.put("Credits", credits);
        answer.put("FirstName", decode(parts[3]));
        answer.put("LastName", decode(parts[4]));
        answer.put("Days", num(parts[5]));
        return answer;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> getAppSettings(String base) {
        List<Object> products = new ArrayList<>();
        for (Object o : (List<Object>) settings.get("channelProducts")) {
            Map<String, Object> p = (Map<String, Object>) o;
            Map<String, Object> product = new LinkedHashMap<>();
            product.put("ChannelProductReference", p.get("reference"));
            product.put("ChannelProductDuration", p.get("duration"));
            product.put("ChannelProductPrice", p.get("price"));
            products.add(product);
        }
        Map<String, Object> answer = success();
        answer.put("ChannelProducts", products);
        answer.put("BrandPrefix", str(settings.get("brandPrefix")));
        answer.put("SupportedNumeo", withBase(settings.get("supportedNumeo"), base));
        answer.put("NextgenShareUrl", withBase(settings.get("nextgenShareUrl"), base));
        return answer;
    }

    private Map<String, Object> getContentPackages(Map<String, Object> req) {
        String token = str(req.get("DownloadToken"));
        if (findRegion(token) == null) {
            return failed("Unknown download token");
        }
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> cp : packages) {
            if (token.equalsIgnoreCase(str(cp.get("downloadToken")))) {
                found.add(cp);
            }
        }
        found.sort((a, b) -> str(b.get("publicationDate")).compareTo(str(a.get("publicationDate"))));
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> cp : found) {
            list.add(packageJson(cp));
        }
        Map<String, Object> answer = success();
        answer.put("ContentPackages", list);
        return answer;
    }

    private Map<String, Object> getPublicationList(Map<String, Object> req) {
        Map<String, Object> cp = findPackage(num(req.get("ContentPackageId")));
        if (cp == null) {
            return failed("Unknown content package");
        }
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> pub : list(cp.get("publications"))) {
            list.add(publicationJson(cp, pub));
        }
        Map<String, Object> answer = success();
        answer.put("Publications", list);
        return answer;
    }

    private Map<String, Object> reportOpenNewspaper(Map<String, Object> req) {
        Map<String, Object> cp = findPackage(num(req.get("ContentPackageId")));
        if (cp == null) {
            return failed("Unknown content package");
        }
        String key = num(req.get("ContentPackageId")) + "/" + num(req.get("PublicationId"));
        Integer count = openCounts.get(key);
        openCounts.put(key, count == null ? 1 : count + 1);
        Map<String, Object> answer = success();
        answer.put("OpenCount", openCounts.get(key));
        return answer;
    }

    private Map<String, Object> getAdvertise(Map<String, Object> req, String base) {
        String token = str(req.get("DownloadToken"));
        for (Map<String, Object> ad : adverts) {
            List<?> tokens = (List<?>) ad.get("downloadTokens");
            if (str(ad.get("type")).equalsIgnoreCase(str(req.get("AdvertiseType")))
                    && str(ad.get("position")).equalsIgnoreCase(str(req.get("Position")))
                    && (tokens == null || tokens.isEmpty() || tokens.contains(token))) {
                Map<String, Object> advertise = new LinkedHashMap<>();
                advertise.put("AdvertiseID", num(ad.get("advertiseId")));
                advertise.put("AdvertiseType", ad.get("type"));
                advertise.put("Position", ad.get("position"));
                advertise.put("BodyXhtml", withBase(ad.get("bodyXhtml"), base));
                Map<String, Object> answer = success();
                answer.put("Advertise", advertise);
                return answer;
            }
        }
        return failed("No advertise");
    }

    private Map<String, Object> getInterstitials(Map<String, Object> req) {
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> entry : interstitials) {
            if (str(entry.get("downloadToken")).equalsIgnoreCase(str(req.get("DownloadToken")))) {
                for (Map<String, Object> advert : list(entry.get("adverts"))) {
                    Map<String, Object> a = new LinkedHashMap<>();
                    a.put("description", advert.get("description"));
                    a.put("pageNumber", num(advert.get("pageNumber")));
                    list.add(a);
                }
            }
        }
        Map<String, Object> answer = success();
        answer.put("Adverts", list);
        return answer;
    }

    // ---------------------------------------------------------------- files

    private void download(HttpExchange exchange, String rest) throws IOException {
        int slash = rest.indexOf('/');
        Integer cpId = slash > 0 ? downloads.get(num(rest.substring(0, slash))) : null;
        if (cpId == null) {
            send(exchange, 403, "application/json", Json.write(failed("Unknown download")));
            return;
        }
        Map<String, Object> cp = findPackage(cpId);
        String file = rest.substring(slash + 1);
        if (file.equals("package.json")) {
            send(exchange, 200, "application/json; charset=utf-8", Json.write(packageContent(cp,
                    "http://" + exchange.getRequestHeaders().getFirst("Host") + "/")));
        } else {
            sendFile(exchange, new File(dataDir, "files/" + cpId + "/" + safe(file)));
        }
    }

    private Map<String, Object> packageContent(Map<String, Object> cp, String base) {
        Map<String, Object> answer = success();
        answer.put("ContentPackage", packageJson(cp));
        List<Object> publications = new ArrayList<>();
        for (Map<String, Object> pub : list(cp.get("publications"))) {
            Map<String, Object> p = publicationJson(cp, pub);
            List<Object> pages = new ArrayList<>();
            for (Map<String, Object> page : list(pub.get("pages"))) {
                Map<String, Object> pg = new LinkedHashMap<>();
                int pageId = num(page.get("pageId"));
                pg.put("PublicationPageID", pageId);
                pg.put("PublicationID", num(pub.get("publicationId")));
                pg.put("PageNumber", num(page.get("pageNumber")));
                pg.put("PageCategory", str(page.get("category")));
                pg.put("ExternalPageReference", str(page.get("externalReference")));
                pg.put("PdfFile", "pages/" + pageId + ".pdf");
                pg.put("ThumbnailFile", "thumbnails/" + pageId + ".png");
                pages.add(pg);
            }
            p.put("Pages", pages);
            publications.add(p);
        }
        answer.put("Publications", publications);
        List<Object> contents = new ArrayList<>();
        List<Object> areas = new ArrayList<>();
        for (Map<String, Object> article : list(cp.get("articles"))) {
            int contentId = num(article.get("contentId"));
            Map<String, Object> c = new LinkedHashMap<>();
            c.put("ContentID", contentId);
            c.put("PublicationID", num(article.get("publicationId")));
            c.put("Category", str(article.get("category")));
            List<Object> items = new ArrayList<>();
            for (Map<String, Object> item : list(article.get("items"))) {
                Map<String, Object> i = new LinkedHashMap<>();
                int itemId = num(item.get("contentItemId"));
                i.put("ContentItemId", itemId);
                i.put("ContentID", contentId);
                i.put("ContentType", str(item.get("type")));
                i.put("Title", str(item.get("title")));
                i.put("IntroText", str(item.get("introText")));
                i.put("Author", str(item.get("author")));
                i.put("Byline", str(item.get("byline")));
                i.put("HtmlText", str(item.get("htmlText")));
                i.put("ContentItemUrl", withBase(str(item.get("url")), base));
                i.put("FileName", Boolean.TRUE.equals(item.get("image")) ? "images/" + itemId + ".png" : "");
                items.add(i);
            }
            c.put("ContentItems", items);
            contents.add(c);
            List<?> area = (List<?>) article.get("area");
            Map<String, Object> a = new LinkedHashMap<>();
            a.put("PublicationPageID", num(article.get("pageId")));
            a.put("PublicationID", num(article.get("publicationId")));
            a.put("ContentID", contentId);
            a.put("X", area.get(0));
            a.put("Y", area.get(1));
            a.put("Width", area.get(2));
            a.put("Height", area.get(3));
            areas.add(a);
        }
        answer.put("Contents", contents);
        answer.put("PublicationPageContents", areas);
        answer.put("CoverFile", "cover.png");
        answer.put("HtmlFile", Boolean.TRUE.equals(cp.get("tabletOptimized")) ? "html/index.html" : "");
        answer.put("HtmlPhoneFile", Boolean.TRUE.equals(cp.get("tabletOptimized")) ? "html/index_phone.html" : "");
        return answer;
    }

    private void cover(HttpExchange exchange, String rest) throws IOException {
        String[] parts = rest.replace(".png", "").split("/");
        Map<String, Object> cp = parts.length == 2 ? findPackage(num(parts[0])) : null;
        if (cp != null) {
            for (Map<String, Object> pub : list(cp.get("publications"))) {
                for (Map<String, Object> page : list(pub.get("pages"))) {
                    if (num(page.get("pageId")) == num(parts[1])) {
                        String query = exchange.getRequestURI().getRawQuery();
                        boolean large = query != null && query.contains("large=true");
                        sendFile(exchange, new File(dataDir, "files/" + num(parts[0]) + "/"
                                + (large ? "cover.png" : "thumbnails/" + num(parts[1]) + ".png")));
                        return;
                    }
                }
            }
        }
        send(exchange, 404, "text/plain", "no such cover");
    }

    private void liveNews(HttpExchange exchange, String rest) throws IOException {
        Map<String, Object> query = readBody(exchange);
        if (rest.equals("feed.json")) {
            String category = str(query.get("category"));
            List<Map<String, Object>> found = new ArrayList<>();
            for (Map<String, Object> item : liveNews) {
                if (category.length() == 0 || category.equalsIgnoreCase(str(item.get("category")))) {
                    found.add(item);
                }
            }
            found.sort((a, b) -> str(b.get("pubDate")).compareTo(str(a.get("pubDate"))));
            List<Object> items = new ArrayList<>();
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
            for (Map<String, Object> item : found) {
                Map<String, Object> i = new LinkedHashMap<>();
                i.put("hasImage", Boolean.TRUE.equals(item.get("hasImage")) ? "1" : "0");
                i.put("mwid", item.get("mwid"));
                i.put("title", item.get("title"));
                i.put("description", item.get("description"));
                i.put("textdescription", item.get("textdescription"));
                i.put("link", withBase(item.get("link"), base));
                if (item.containsKey("pubDate")) {
                    i.put("pubDate", item.get("pubDate"));
                }
                items.add(i);
            }
            Map<String, Object> category1 = new LinkedHashMap<>();
            category1.put("item", items);
            Map<String, Object> itemsObject = new LinkedHashMap<>();
            itemsObject.put("category", category1);
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("items", itemsObject);
            send(exchange, 200, "application/json; charset=utf-8", Json.write(answer));
        } else if (rest.equals("imageResize.xhtml")) {
            for (Map<String, Object> item : liveNews) {
                if (str(item.get("mwid")).equals(str(query.get("contentID"))) && Boolean.TRUE.equals(item.get("hasImage"))) {
                    sendFile(exchange, new File(dataDir, "livenews/" + safe(str(item.get("mwid"))) + ".png"));
                    return;
                }
            }
            send(exchange, 404, "text/plain", "no such image");
        } else {
            send(exchange, 404, "text/plain", "not found");
        }
    }

    private void advertisePage(HttpExchange exchange, String rest, String base) throws IOException {
        for (Map<String, Object> ad : adverts) {
            if ((num(ad.get("advertiseId")) + ".html").equals(rest)) {
                send(exchange, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><body>"
                        + withBase(ad.get("bodyXhtml"), base) + "</body></html>");
                return;
            }
        }
        send(exchange, 404, "text/plain", "no such advert");
    }

    private void redirect(HttpExchange exchange, String type, String base) throws IOException {
        Object target = redirectors.get(type);
        if (target == null) {
            send(exchange, 404, "text/plain", "no redirector for " + type);
            return;
        }
        String location = (String) withBase(target, base);
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            location += (location.contains("?") ? "&" : "?") + query;
        }
        exchange.getResponseHeaders().set("Location", location);
        send(exchange, 302, "text/plain", location);
    }

    // ---------------------------------------------------------------- helpers

    private Map<String, Object> findPackage(int id) {
        for (Map<String, Object> cp : packages) {
            if (num(cp.get("contentPackageId")) == id) {
                return cp;
            }
        }
        return null;
    }

    private Map<String, Object> findRegion(String token) {
        for (Map<String, Object> region : regions) {
            if (str(region.get("downloadToken")).equalsIgnoreCase(token)) {
                return region;
            }
        }
        return null;
    }

    private Map<String, Object> findDevice(String reference, boolean create) {
        for (Map<String, Object> device : devices) {
            if (str(device.get("deviceReference")).equals(reference)) {
                return device;
            }
        }
        if (!create) {
            return null;
        }
        Map<String, Object> device = new LinkedHashMap<>();
        device.put("deviceReference", reference);
        device.put("credits", 0);
        devices.add(device);
        return device;
    }

    /** An order of the signed-in user, or of this device when signed out, for the package. */
    private Map<String, Object> findOrder(Map<String, Object> user, String device, Map<String, Object> cp, String status) {
        for (Map<String, Object> order : orders) {
            boolean mine = user != null ? num(order.get("userId")) == num(user.get("userId"))
                    : num(order.get("userId")) == 0 && str(order.get("deviceReference")).equals(device);
            if (mine && num(order.get("contentPackageId")) == num(cp.get("contentPackageId"))
                    && status.equals(order.get("status"))) {
                return order;
            }
        }
        return null;
    }

    private Map<String, Object> newOrder(Map<String, Object> user, String device, Map<String, Object> cp, String productId) {
        Map<String, Object> order = new LinkedHashMap<>();
        order.put("orderId", nextOrderId++);
        order.put("userId", user == null ? 0 : num(user.get("userId")));
        order.put("deviceReference", device);
        order.put("contentPackageId", num(cp.get("contentPackageId")));
        order.put("productId", productId);
        order.put("status", "pending");
        orders.add(order);
        return order;
    }

    /** Whether the user's subscription covers the package: its format and region, not expired. */
    @SuppressWarnings("unchecked")
    private boolean covers(Map<String, Object> user, Map<String, Object> cp) {
        Map<String, Object> sub = user == null ? null : (Map<String, Object>) user.get("subscription");
        if (sub == null) {
            return false;
        }
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        List<?> tokens = (List<?>) sub.get("downloadTokens");
        return str(sub.get("validUntil")).compareTo(today) >= 0
                && ((List<?>) sub.get("formats")).contains(cp.get("format"))
                && (tokens == null || tokens.isEmpty() || tokens.contains(cp.get("downloadToken")));
    }

    private static double price(Map<String, Object> cp) {
        String price = str(cp.get("price"));
        return price.length() == 0 ? 0 : Double.parseDouble(price);
    }

    private Map<String, Object> packageJson(Map<String, Object> cp) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("ContentPackageID", num(cp.get("contentPackageId")));
        p.put("ContentPackageName", cp.get("name"));
        p.put("ContentPackageFormat", cp.get("format"));
        p.put("ContentPackagePublicationDate", cp.get("publicationDate"));
        p.put("ContentPackagePrice", str(cp.get("price")));
        p.put("ContentPackageiTunesID", str(cp.get("storeSku")));
        p.put("DownloadToken", cp.get("downloadToken"));
        List<Map<String, Object>> pubs = list(cp.get("publications"));
        p.put("ThumbnailPublicationPageID", num(list(pubs.get(0).get("pages")).get(0).get("pageId")));
        p.put("IsDaily", "Daily".equals(cp.get("format")));
        p.put("HasTabletOptimized", Boolean.TRUE.equals(cp.get("tabletOptimized")));
        if (cp.get("readableDays") != null) {
            Calendar until = Calendar.getInstance();
            until.add(Calendar.DAY_OF_MONTH, num(cp.get("readableDays")));
            p.put("ContentPackageExpiryDate", new SimpleDateFormat("yyyy-MM-dd").format(until.getTime()));
        }
        return p;
    }

    private Map<String, Object> publicationJson(Map<String, Object> cp, Map<String, Object> pub) {
        Map<String, Object> p = new LinkedHashMap<>();
        List<Map<String, Object>> pages = list(pub.get("pages"));
        p.put("PublicationID", num(pub.get("publicationId")));
        p.put("ContentPackageID", num(cp.get("contentPackageId")));
        p.put("PublicationName", pub.get("name"));
        p.put("PublicationType", pub.get("type"));
        p.put("PublicationTitleFormat", str(pub.get("titleFormat")));
        p.put("PublicationPosition", num(pub.get("position")));
        p.put("PublicationThumbnail", pages.isEmpty() ? 0 : num(pages.get(0).get("pageId")));
        p.put("IsMain", "Main".equals(pub.get("type")));
        p.put("Optional", Boolean.TRUE.equals(pub.get("optional")));
        p.put("PageCount", pages.size());
        return p;
    }

    /** Replaces "{base}" in the strings of a data value with this server's base URL. */
    @SuppressWarnings("unchecked")
    private static Object withBase(Object value, String base) {
        if (value instanceof String) {
            return ((String) value).replace("{base}", base);
        }
        if (value instanceof Map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                copy.put(e.getKey(), withBase(e.getValue(), base));
            }
            return copy;
        }
        return value;
    }

    private static Map<String, Object> success() {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("Status", "success");
        return answer;
    }

    private static Map<String, Object> failed(String message) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("Status", "failed");
        answer.put("StatusMessage", message);
        return answer;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Object value) {
        return value == null ? new ArrayList<Map<String, Object>>() : (List<Map<String, Object>>) value;
    }

    private static String str(Object value) {
        return value == null ? "" : value.toString();
    }

    private static String lower(String value) {
        return value.toLowerCase(java.util.Locale.ROOT);
    }

    /** A JSON number or a numeric string as int; anything else is 0. */
    private static int num(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return Integer.parseInt(str(value).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Decodes %xx; a '+' stays a '+' (path segments), query values turn it into a space first. */
    private static String decode(String value) {
        try {
            return URLDecoder.decode(value.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }

    /** A relative file path without "..", so requests stay inside the data folder. */
    private static String safe(String path) {
        return path.replace("..", "").replace('\\', '/');
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String type, String text) throws IOException {
        send(exchange, code, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private static void sendFile(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            send(exchange, 404, "text/plain", "no such file");
            return;
        }
        String name = file.getName();
        String type = name.endsWith(".pdf") ? "application/pdf" : name.endsWith(".png") ? "image/png"
                : name.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream";
        send(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    // ---------------------------------------------------------------- JSON

    /** A small JSON reader and writer: objects are LinkedHashMaps, arrays Lists, numbers Long or Double. */
    static class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.space();
            if (json.i != text.length()) {
                throw new IllegalArgumentException("JSON: text after the value at " + json.i);
            }
            return value;
        }

        private void space() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        private Object value() {
            space();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                space();
                if (s.charAt(i) == '}') {
                    i++;
                    return map;
                }
                while (true) {
                    space();
                    String key = string();
                    space();
                    expect(':');
                    map.put(key, value());
                    space();
                    if (s.charAt(i) == ',') {
                        i++;
                    } else {
                        expect('}');
                        return map;
                    }
                }
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                space();
                if (s.charAt(i) == ']') {
                    i++;
                    return list;
                }
                while (true) {
                    list.add(value());
                    space();
                    if (s.charAt(i) == ',') {
                        i++;
                    } else {
                        expect(']');
                        return list;
                    }
                }
            }
            if (c == '"') {
                return string();
            }
            if (s.startsWith("true", i)) {
                i += 4;
                return Boolean.TRUE;
            }
            if (s.startsWith("false", i)) {
                i += 5;
                return Boolean.FALSE;
            }
            if (s.startsWith("null", i)) {
                i += 4;
                return null;
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            String number = s.substring(start, i);
            if (number.isEmpty()) {
                throw new IllegalArgumentException("JSON: unexpected '" + c + "' at " + start);
            }
            if (number.contains(".") || number.contains("e") || number.contains("E")) {
                return Double.valueOf(number);
            }
            return Long.valueOf(number);
        }

        private void expect(char c) {
            if (i >= s.length() || s.charAt(i) != c) {
                throw new IllegalArgumentException("JSON: '" + c + "' expected at " + i);
            }
            i++;
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') {
                    return b.toString();
                }
                if (c == '\\') {
                    char e = s.charAt(i++);
                    switch (e) {
                        case 'n': b.append('\n'); break;
                        case 't': b.append('\t'); break;
                        case 'r': b.append('\r'); break;
                        case 'b': b.append('\b'); break;
                        case 'f': b.append('\f'); break;
                        case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                        default: b.append(e);
                    }
                } else {
                    b.append(c);
                }
            }
        }

        @SuppressWarnings("unchecked")
        static String write(Object value) {
            StringBuilder b = new StringBuilder();
            if (value == null) {
                b.append("null");
            } else if (value instanceof Map) {
                b.append('{');
                boolean first = true;
                for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                    b.append(first ? "" : ",").append(write(e.getKey())).append(':').append(write(e.getValue()));
                    first = false;
                }
                b.append('}');
            } else if (value instanceof List) {
                b.append('[');
                boolean first = true;
                for (Object o : (List<Object>) value) {
                    b.append(first ? "" : ",").append(write(o));
                    first = false;
                }
                b.append(']');
            } else if (value instanceof String) {
                b.append('"');
                for (char c : ((String) value).toCharArray()) {
                    if (c == '"' || c == '\\') {
                        b.append('\\').append(c);
                    } else if (c < 0x20) {
                        b.append(String.format("\\u%04x", (int) c));
                    } else {
                        b.append(c);
                    }
                }
                b.append('"');
            } else {
                b.append(value);
            }
            return b.toString();
        }
    }
}
