// Local replacement of the app's backend server, for runs and tests: config, translations, sign-in (email and
// password, badge, account creation, reminders, SSO with the identity-provider stand-in page) and the own account.
package localbackend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import localbackend.BackendServer.ApiError;
import localbackend.BackendServer.Raw;
import localbackend.BackendServer.Req;

import static localbackend.Store.flag;
import static localbackend.Store.num;
import static localbackend.Store.str;

final class Accounts {
    private Accounts() {}

    static void register(BackendServer s) {
        s.get("config", Accounts::config);
        s.open("GET", "translations/{file}", r -> translation(r.st.translations, r.p("file")));
        s.open("GET", "translations/client/{file}", r -> translation(r.st.clientTranslations, r.p("file")));

        s.post("user/account/login", Accounts::login);
        s.post("user/email/verify", Accounts::verifyEmail);
        s.post("user/registration/verify", Accounts::verifyBadge);
        s.post("user/account/create", Accounts::createAccount);
        s.post("user/password/reset", Accounts::resetPassword);
        s.post("thing/register/remind", Accounts::remindBadge);

        s.post("user/ssologin", Accounts::ssoLogin);
        s.post("user/account/ssologin", Accounts::samlLogin);
        s.get("user/saml/login_request", r -> Store.obj("saml2_sso_login_url", r.st.base + "idp/login?protocol=saml",
                "sso_idp_url_headers", new JsonObject()));
        s.open("GET", "idp/login", r -> Raw.html(idpPage(r, null)));
        s.open("GET", "idp/authorize", Accounts::idpAuthorize);
        s.open("POST", "idp/authorize", Accounts::idpAuthorize);
        s.open("GET", "sso/callback", r -> Raw.html(page("Signed in", "<p>You can return to the app.</p>")));

        s.get("thing/user_id", r -> me(r.st, r.me(), r.token()));
        s.patch("thing/user_id", Accounts::patchMe);
        s.delete("thing/user_id", Accounts::deleteMe);
        s.get("user/permission", Accounts::permissions);
    }

    // ---------------------------------------------------------------- config and translations

    /** The sso settings of the config: the seed's, with those of the chosen sign-in variant on top. */
    static JsonObject ssoSettings(Store st) {
        JsonObject sso = st.config.getAsJsonObject("sso").deepCopy();
        JsonObject variant = st.seed.getAsJsonObject("sign_in_variants").getAsJsonObject(str(st.settings, "sign_in"));
        if (variant == null) throw new ApiError(500, "Unknown sign-in variant " + str(st.settings, "sign_in"));
        for (Map.Entry<String, JsonElement> e : variant.entrySet()) sso.add(e.getKey(), e.getValue());
        return sso;
    }

    private static Object config(Req r) {
        String name = r.q("container_name");
        if (name != null) {
            // the event's contact-sharing settings, found by its name written without spaces
            JsonObject c = r.st.container(num(r.st.settings, "default_container_id"));
            for (JsonObject x : r.st.containers.values()) {
                if (str(x, "name").replace(" ", "").equalsIgnoreCase(name.replace(" ", ""))) c = x;
            }
            JsonObject general = Store.obj("contact_sharing_options", c.get("contact_sharing_options"),
                    "virtual_meeting_room_provider", c.get("virtual_meeting_room_provider"));
            return Store.obj("container", Store.obj("general", general));
        }
        JsonObject application = r.st.config.deepCopy();
        application.add("sso", ssoSettings(r.st));
        return Store.obj("application", application);
    }

    /** A flat string map for the locale ("de-at.json" -> de-at, else de, else the default locale). */
    private static Raw translation(JsonObject all, String file) {
        String loc = file.replaceAll("\\.json$", "").toLowerCase();
        JsonObject map = all.getAsJsonObject(loc);
        if (map == null && loc.contains("-")) map = all.getAsJsonObject(loc.substring(0, loc.indexOf('-')));
        if (map == null) map = all.getAsJsonObject("en");
        return Raw.json(map);
    }

    // ---------------------------------------------------------------- email, password, badge

    private static JsonObject mail(Store st, String to, String subject, String text) {
        st.mails.add(Store.obj("to", to, "subject", subject, "text", text, "date_created", Store.now()));
        return Store.obj("message", subject + " sent to " + to);
    }

    private static String field(Req r, String name) {
        String v = str(r.json(), name);
        if (v == null || v.trim().isEmpty()) throw new ApiError(400, "Missing " + name);
        return v.trim();
    }

    private static boolean passwordIs(JsonObject p, String password) {
        return str(p, "password") != null && str(p, "password").equals(password);
    }

    private static Object login(Req r) {
        String[] cred = r.basic();
        if (cred == null) throw new ApiError(400, "Missing credentials");
        JsonObject p = r.st.byEmail(cred[0]);
        if (p == null) throw new ApiError(404, "No account with this email");
        if (!passwordIs(p, cred[1])) throw new ApiError(401, "Wrong password");
        JsonObject o = Store.obj("access_token", r.st.issueToken(p), "first_login", !flag(p, "logged_in_before"));
        p.addProperty("logged_in_before", true);
        return o;
    }

    private static Object verifyEmail(Req r) {
        JsonObject p = r.st.byEmail(field(r, "email"));
        if (p == null) throw new ApiError(404, "Email not found");
        if (str(p, "password") == null) throw new ApiError(301, "Account not activated yet");
        return r.st.user(p, 0, 0);
    }

    private static Object verifyBadge(Req r) {
        JsonObject p = r.st.byBadge(field(r, "badge_id"));
        if (p == null) throw new ApiError(404, "Badge not found");
        if (str(p, "password") != null) throw new ApiError(410, "Badge already claimed");
        if (flag(p, "claimed")) throw new ApiError(301, "Badge claimed, no password set yet");
        return Store.obj("badge_id", str(p, "badge_id"), "first_name", str(p, "first_name"));
    }

    private static Object createAccount(Req r) {
        JsonObject p = r.st.byBadge(field(r, "badge_id"));
        if (p == null) throw new ApiError(404, "Badge not found");
        if (str(p, "password") != null) throw new ApiError(410, "Badge already claimed");
        String email = field(r, "email");
        String password = field(r, "password");
        JsonObject owner = r.st.byEmail(email);
        if (owner != null && owner != p) throw new ApiError(409, "Email already in use");
        p.addProperty("email", email);
        p.addProperty("password", password);
        p.addProperty("claimed", true);
        return Store.obj("thing_id", num(p, "id"), "email", email, "access_token", r.st.issueToken(p));
    }

    private static Object resetPassword(Req r) {
        String email = field(r, "email");
        if (r.st.byEmail(email) == null) throw new ApiError(404, "Email not found");
        return mail(r.st, email, "password_reset", r.st.base + "pages/reset-password.html?email=" + URLEncoder.encode(email, StandardCharsets.UTF_8));
    }

    private static Object remindBadge(Req r) {
        String email = field(r, "email");
        JsonObject p = r.st.byEmail(email);
        if (p == null) throw new ApiError(404, "Email not found");
        if (str(p, "password") != null) throw new ApiError(410, "Badge already claimed");
        return mail(r.st, email, "badge_id", str(p, "badge_id"));
    }

    // ---------------------------------------------------------------- SSO

    private static JsonObject signedIn(Req r, JsonObject p) {
        p.addProperty("logged_in_before", true);
        return me(r.st, p, r.st.issueToken(p));
    }

    /** The person a code of the identity provider stands for; a code is good once. */
    private static JsonObject redeem(Store st, String code) {
        Integer id = code == null ? null : st.ssoCodes.remove(code);
        if (id == null || !st.people.containsKey(id)) throw new ApiError(404, "ID not valid");
        return st.people.get(id);
    }

    /** user/ssologin: a code from the identity provider, or a username and password (SSO form). */
    private static Object ssoLogin(Req r) {
        JsonObject data = r.json().has("data") ? r.json().getAsJsonObject("data") : new JsonObject();
        JsonObject p;
        if (str(data, "authorization_code") != null) {
            p = redeem(r.st, str(data, "authorization_code"));
        } else {
            p = r.st.byEmail(str(data, "username"));
            if (p == null) throw new ApiError(404, "ID not valid");
            if (!passwordIs(p, str(data, "password"))) throw new ApiError(401, "Wrong password");
        }
        int cid = num(data, "container_id");
        if (cid != 0 && r.st.containers.containsKey(cid)) Events.join(p, cid);
        return signedIn(r, p);
    }

    /** user/account/ssologin: the token the identity provider put into the callback URL. */
    private static Object samlLogin(Req r) {
        JsonObject b = r.json();
        String code = str(b, "token") != null ? str(b, "token") : str(b, "authorization_code") != null ? str(b, "authorization_code") : str(b, "code");
        return signedIn(r, redeem(r.st, code));
    }

    static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + title + "</title></head><body style=\"font-family:sans-serif;margin:2em\"><h2>" + title + "</h2>" + body + "</body></html>";
    }

    /** The identity provider's stand-in: a sign-in form that sends the browser to the callback URL with a token. */
    private static String idpPage(Req r, String error) {
        String callback = str(ssoSettings(r.st), "sso_callback_url");
        return page("Local identity provider",
                (error == null ? "" : "<p style=\"color:#b00\">" + error + "</p>")
                + "<form method=\"post\" action=\"" + r.st.base + "idp/authorize\">"
                + "<p><input name=\"email\" type=\"email\" placeholder=\"Email\"></p>"
                + "<p><input name=\"password\" type=\"password\" placeholder=\"Password\"></p>"
                + "<p><button type=\"submit\">Sign in</button> <a href=\"" + callback + "?error=access_denied\">Cancel</a></p></form>");
    }

    private static Object idpAuthorize(Req r) {
        Map<String, List<String>> f = r.form();
        String email = f.containsKey("email") ? f.get("email").get(0) : null;
        String password = f.containsKey("password") ? f.get("password").get(0) : null;
        JsonObject p = r.st.byEmail(email);
        if (p == null || !passwordIs(p, password)) {
            return Raw.html(idpPage(r, "Unknown email or wrong password."));
        }
        String code = r.st.newToken();
        r.st.ssoCodes.put(code, num(p, "id"));
        return Raw.redirect(str(ssoSettings(r.st), "sso_callback_url") + "?token=" + code);
    }

    // ---------------------------------------------------------------- the own account

    /** The caller as the app's UserLogged model reads it. */
    static JsonObject me(Store st, JsonObject p, String token) {
        int id = num(p, "id");
        JsonObject u = st.user(p, 0, 0);
        u.addProperty("email", str(p, "email"));
        u.addProperty("phone_number", str(p, "phone_number"));
        u.addProperty("access_token", token);
        int cid = st.currentContainer(p);
        u.addProperty("current_container_id", cid);
        u.addProperty("last_community_swiped_id", cid);
        if (!u.has("can_meet")) u.addProperty("can_meet", 1);
        u.add("positions", new JsonArray());
        int pending = 0, unread = 0;
        for (JsonObject m : st.meetings) if ("pending".equals(str(m, "status")) && num(m, "recipient_id") == id) pending++;
        for (JsonObject m : st.messages) if (num(m, "recipient_id") == id && num(m, "is_read") == 0) unread++;
        u.addProperty("action_needed_meetings", pending);
        u.addProperty("unread_messages_count", unread);
        return u;
    }

    private static Object patchMe(Req r) {
        JsonObject p = r.me();
        JsonObject b = r.json();
        for (String k : new String[]{"first_name", "last_name", "name", "headline", "job_title", "company_name", "location", "summary", "phone_number"}) {
            // the app sends a no-break space for a field the user emptied
            if (b.has(k) && !b.get(k).isJsonNull()) p.addProperty(k, b.get(k).getAsString().replace('\u00A0', ' ').trim());
        }
        if (!b.has("name") && (b.has("first_name") || b.has("last_name"))) {
            p.addProperty("name", (str(p, "first_name") + " " + str(p, "last_name")).trim());
        }
        return me(r.st, p, r.token());
    }

    private static Object deleteMe(Req r) {
        int id = r.meId();
        r.st.people.remove(id);
        r.st.tokens.values().removeIf(t -> t == id);
        r.st.connections.keySet().removeIf(k -> List.of(k.split(":")).contains(String.valueOf(id)));
        r.st.answers.keySet().removeIf(k -> List.of(k.split(":")).subList(1, 3).contains(String.valueOf(id)));
        r.st.meetings.removeIf(m -> num(m, "requestor_id") == id || num(m, "recipient_id") == id);
        r.st.messages.removeIf(m -> num(m, "sender_id") == id || num(m, "recipient_id") == id);
        return Store.obj("message", "Account deleted");
    }

    private static Object permissions(Req r) {
        JsonObject p = r.me();
        JsonArray perContainer = new JsonArray();
        for (JsonElement cid : Store.ints(p, "containers")) {
            JsonObject c = r.st.containers.get(cid.getAsInt());
            if (c == null) continue;
            JsonArray actions = new JsonArray();
            for (String a : flag(c, "allow_chat") ? new String[]{"can_view", "can_chat"} : new String[]{"can_view"}) actions.add(Store.obj("action", a));
            perContainer.add(Store.obj("container_id", cid.getAsInt(), "permissions", actions));
        }
        return Store.obj("uuid", "thing-" + num(p, "id"), "thing_id", num(p, "id"), "container_permissions", perContainer);
    }
}
