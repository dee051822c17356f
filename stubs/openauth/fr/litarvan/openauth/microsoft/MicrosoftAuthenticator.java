// Stand-in for the openauth library's Microsoft sign-in (the library is not served here).
// It signs in the account named by the system property "openauth.account" (no window is shown);
// with no name the sign-in fails. The refresh tokens it issues are recorded in
// <user.home>/.openauth-stand-in/tokens.properties, and any other token is refused. An access
// token starts with the profile id ("<id>.<random>"), which the skin service stand-in reads.
package fr.litarvan.openauth.microsoft;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public class MicrosoftAuthenticator {

    public CompletableFuture<MicrosoftAuthResult> loginWithAsyncWebview() {
        CompletableFuture<MicrosoftAuthResult> future = new CompletableFuture<>();
        CompletableFuture.runAsync(() -> {
            String account = System.getProperty("openauth.account");
            if (account == null || account.isBlank()) {
                future.completeExceptionally(new MicrosoftAuthenticationException("Connexion refusée : aucun compte"));
                return;
            }
            try {
                future.complete(issue(account));
            } catch (IOException e) {
                future.completeExceptionally(e);
            }
        });
        return future;
    }

    public MicrosoftAuthResult loginWithRefreshToken(String refreshToken) throws MicrosoftAuthenticationException {
        try {
            String account = load().getProperty(refreshToken);
            if (account == null) {
                throw new MicrosoftAuthenticationException("Refresh token inconnu");
            }
            return issue(account);
        } catch (IOException e) {
            throw new MicrosoftAuthenticationException(e.getMessage());
        }
    }

    private static synchronized MicrosoftAuthResult issue(String account) throws IOException {
        String refreshToken = UUID.randomUUID().toString();
        Properties tokens = load();
        tokens.setProperty(refreshToken, account);
        Files.createDirectories(store().getParent());
        try (Writer writer = Files.newBufferedWriter(store(), StandardCharsets.UTF_8)) {
            tokens.store(writer, null);
        }
        // The id comes from the account name as an offline-player UUID, so a name always gets the
        // same id, unlike the library, whose id is the account's Minecraft profile id.
        String id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + account).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        return new MicrosoftAuthResult(new MicrosoftAuthResult.Profile(account, id),
                id + "." + UUID.randomUUID(), refreshToken, "0", "stand-in");
    }

    private static Properties load() throws IOException {
        Properties tokens = new Properties();
        if (Files.isRegularFile(store())) {
            try (Reader reader = Files.newBufferedReader(store(), StandardCharsets.UTF_8)) {
                tokens.load(reader);
            }
        }
        return tokens;
    }

    private static Path store() {
        return Paths.get(System.getProperty("user.home"), ".openauth-stand-in", "tokens.properties");
    }
}
