package standin;

import com.sun.net.httpserver.HttpExchange;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The accounts of the stand-in server: created by sign-up, signed in by e-mail and password, and
 * found again from the session token that a request's Cookie header carries.
 */
public class Accounts {

    /** One account; profile holds what the services store about the user by name. */
    public static final class Account {
        public final long id;
        public final String email;
        final String password;
        public final Map<String, String> profile = new ConcurrentHashMap<>();

        Account(long id, String email, String password) {
            this.id = id;
            this.email = email;
            this.password = password;
        }
    }

    private final AtomicLong ids = new AtomicLong(1000);
    private final Map<String, Account> byEmail = new ConcurrentHashMap<>();
    private final Map<String, Account> byToken = new ConcurrentHashMap<>();

    /** Creates an account, or gives null when the e-mail has one already. */
    public Account create(String email, String password) {
        Account account = new Account(ids.incrementAndGet(), email, password);
        return byEmail.putIfAbsent(email.toLowerCase(), account) == null ? account : null;
    }

    /** The account of the e-mail and password, or null when there is none or the password is wrong. */
    public Account signIn(String email, String password) {
        Account account = email == null ? null : byEmail.get(email.toLowerCase());
        return account != null && account.password.equals(password) ? account : null;
    }

    /** Every account, in no order. */
    public java.util.Collection<Account> all() {
        return byEmail.values();
    }

    /** Whether the e-mail has an account. */
    public boolean exists(String email) {
        return email != null && byEmail.containsKey(email.toLowerCase());
    }

    public Account byId(long id) {
        for (Account account : byEmail.values()) {
            if (account.id == id) {
                return account;
            }
        }
        return null;
    }

    /** A new session token of the account. */
    public String newToken(Account account) {
        String token = UUID.randomUUID().toString();
        byToken.put(token, account);
        return token;
    }

    public Account byToken(String token) {
        return token == null ? null : byToken.get(token);
    }

    public void signOut(String token) {
        byToken.remove(token);
    }

    /** The account whose token one of the request's cookies (or its Authorization header) holds, or null. */
    public Account of(HttpExchange exchange) {
        String headers = exchange.getRequestHeaders().getFirst("Cookie") + ";"
                + exchange.getRequestHeaders().getFirst("Authorization");
        for (String part : headers.split("[;,\\s]+")) {
            Account account = byToken(part.substring(part.indexOf('=') + 1));
            if (account != null) {
                return account;
            }
        }
        return null;
    }
}
