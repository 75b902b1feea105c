/*
 * Stand-in for the sign-in service (not the real one): sign-up makes an account, login checks its name
 * and password and hands out a ticket, a ticket can be checked, and a password reset is taken for a
 * known name. Wrong input gets the error codes the app turns into its messages. Served for every host
 * that the app builds these paths on (login.json, signup.json, checkticket.json, reset_password.json).
 * A test or a person may also make an account with POST /stand-in/accounts (the sign-up's JSON).
 */
package standin;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

final class SignIn implements StandIn.Part {

    /** An account, as sign-up sent it. */
    static final class Account {
        final long id;
        final Map<String, Object> data;

        Account(long id, Map<String, Object> data) {
            this.id = id;
            this.data = data;
        }

        String name() {
            return (String) data.get("username");
        }
    }

    private static final Map<String, Account> ACCOUNTS = new LinkedHashMap<>();
    private static final Map<String, Account> TICKETS = new LinkedHashMap<>();

    /** The account that a ticket was handed to, or null. */
    static synchronized Account byTicket(String ticket) {
        return ticket == null ? null : TICKETS.get(ticket);
    }

    /** The account with this name and password, or null. */
    static synchronized Account byPassword(String name, String password) {
        Account account = ACCOUNTS.get(name);
        return account != null && account.data.get("password").equals(password) ? account : null;
    }

    @Override
    public synchronized void reset() {
        ACCOUNTS.clear();
        TICKETS.clear();
    }

    @Override
    public boolean handle(StandIn.Call call) throws IOException {
        if (!call.method.equals("POST")) return false;
        if (call.path.endsWith("/login.json")) {
            Map<String, Object> sent = call.bodyJson();
            StandIn.keep("login", sent);
            call.json(200, Map.of("loginStatus", login(str(sent, "username"), str(sent, "password"))));
        } else if (call.path.endsWith("/checkticket.json")) {
            Map<String, Object> sent = call.bodyJson();
            StandIn.keep("checkticket", sent);
            Account account = byTicket(str(sent, "ticket"));
            call.json(200, Map.of("loginStatus", account != null ? status(account, str(sent, "ticket"))
                    : failure("5", "the ticket is not known")));
        } else if (call.path.endsWith("/signup.json") || call.path.equals("/stand-in/accounts")) {
            Map<String, Object> sent = call.bodyJson();
            if (call.path.endsWith("/signup.json")) StandIn.keep("signup", sent);
            String code = signUp(sent);
            call.json(200, Map.of("status", Map.of("code", code, "error", code.equals("0") ? "" : "fail",
                    "data", code.equals("0") ? "" : "sign-up refused with code " + code)));
        } else if (call.path.endsWith("/reset_password.json")) {
            String name = call.bodyText().trim();
            StandIn.keep("reset_password", Map.of("username", name));
            boolean known;
            synchronized (this) {
                known = ACCOUNTS.containsKey(name);
            }
            call.json(200, Map.of("status", known
                    ? Map.of("code", "0", "error", "", "data", "A new password was sent to " + name + ".")
                    : Map.of("code", "3", "error", "fail", "data", "No account is named \"" + name + "\".")));
        } else {
            return false;
        }
        return true;
    }

    private synchronized String signUp(Map<String, Object> sent) {
        String name = str(sent, "username");
        String password = str(sent, "password");
        if (name.isEmpty() || password.isEmpty()) return "18";
        if (ACCOUNTS.containsKey(name)) return "10";
        ACCOUNTS.put(name, new Account(ACCOUNTS.size() + 1, sent));
        return "0";
    }

    private synchronized Map<String, Object> login(String name, String password) {
        Account account = ACCOUNTS.get(name);
        if (account == null) return failure("3", "no account is named " + name);
        if (!password.equals(account.data.get("password"))) return failure("1", "wrong password");
        String ticket = UUID.randomUUID().toString();
        TICKETS.put(ticket, account);
        return status(account, ticket);
    }

    private static Map<String, Object> status(Account account, String ticket) {
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("code", "0");
        status.put("error", "");
        status.put("errorDescription", "");
        status.put("userId", account.id);
        status.put("username", account.name());
        status.put("ticket", ticket);
        status.put("role", "user");
        status.put("passwordDaysLeft", 90);
        status.put("accStatus", "ACTIVE");
        Object language = account.data.get("language");
        if (language instanceof Map && ((Map<?, ?>) language).get("resourceId") != null) {
            Object resourceId = ((Map<?, ?>) language).get("resourceId");
            status.put("language", Map.of("resourceId", resourceId, "description", resourceId, "languageId", 1));
        }
        return status;
    }

    private static Map<String, Object> failure(String code, String description) {
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("code", code);
        status.put("error", "fail");
        status.put("errorDescription", description);
        status.put("userId", 0);
        status.put("username", "");
        status.put("ticket", "");
        status.put("role", "");
        status.put("passwordDaysLeft", 0);
        status.put("accStatus", "");
        return status;
    }

    static String str(Map<String, Object> map, String key) {
        Object value = map.get(key);
        return value == null ? "" : value.toString();
    }
}
