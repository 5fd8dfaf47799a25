/*
 * Black-box tests for the user manager's command line, each case running it in a child JVM against
 * a scratch copy of a stub Xray config and then parsing the rewritten JSON. job wraps run for
 * calls that must succeed and returns stdout, which the assertions treat as a count of changed
 * clients. ids reads the config back after each call. The expected numbers assume the stub has two
 * inbounds with clients, and holds alice and carol once in each.
 */
package com.example;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class XrayUserManagerTest {
    // printf %s secret | sha256sum
    static final String SECRET_SHA256 = "2bb1b87d13acad6621975845e70f331de99e587ba9d7a8235e210fccde5a0411";

    /**
     * Exit code plus trimmed stdout and stderr of one child run.
     */
    record Result(int code, String out, String err) {}

    @TempDir
    Path dir;
    /**
     * Reassigned before every test, so each case edits its own fresh file and tests cannot see
     * each other's changes.
     */
    Path config;

    @BeforeEach
    void copyConfig() throws Exception {
        config = Files.copy(Path.of("stubs/xray-config.json"), dir.resolve("config.json"));
    }

    // starts the program in its own JVM, since it calls System.exit(1) on an error
    static Result run(String... args) throws Exception {
        // Reuses the running JVM's java binary and classpath, so the child loads the same compiled
        // classes as the test.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "com.example.XrayUserManager"));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).start();
        String out = new String(process.getInputStream().readAllBytes()).trim();
        String err = new String(process.getErrorStream().readAllBytes()).trim();
        // waitFor is called only after both streams are read to the end, so its value is the
        // child's exit status.
        return new Result(process.waitFor(), out, err);
    }

    /**
     * The stderr text becomes the failure message when the exit code is not 0.
     */
    String job(String option, String value) throws Exception {
        Result result = run("-config", config.toString(), option, value);
        assertEquals(0, result.code(), result.err());
        return result.out();
    }

    // the ids of the clients with this email, in every inbound
    List<String> ids(String email) throws Exception {
        List<String> ids = new ArrayList<>();
        // Inbounds without a settings object are skipped, so only client-bearing inbounds count
        // toward the results.
        for(JsonElement inbound : JsonParser.parseString(Files.readString(config)).getAsJsonObject().getAsJsonArray("inbounds")) {
            JsonObject settings = inbound.getAsJsonObject().getAsJsonObject("settings");
            if(settings == null)
                continue;
            for(JsonElement client : settings.getAsJsonArray("clients"))
                if(client.getAsJsonObject().get("email").getAsString().equals(email))
                    ids.add(client.getAsJsonObject().get("id").getAsString());
        }
        return ids;
    }

    @Test
    void helpListsEveryOption() throws Exception {
        String help = run("-h").out();
        // The trailing space stops an option from matching as a prefix of another, such as -lock
        // inside a longer word.
        for(String option : List.of("-h", "-lock", "-unlock", "-add", "-delete", "-change_password", "-change_to_new_id"))
            assertTrue(help.contains(option + " "), option);
    }

    @Test
    void addPutsUserInEveryInboundOnce() throws Exception {
        // Two inbounds give 2; repeating the same add changes nothing and prints 0.
        assertEquals("2", job("-add", "bob:secret"));
        String id = XrayUserManager.generateXrayId("bob", SECRET_SHA256);
        assertEquals(List.of(id, id), ids("bob@email.com"));
        assertEquals("0", job("-add", "bob:secret"));
    }

    @Test
    void lockThenUnlockRestoresId() throws Exception {
        List<String> before = ids("alice@email.com");
        assertEquals("2", job("-lock", "alice"));
        // Locking is expected to drop only the first hyphen of each id, e.g. "ab-cd-ef" becomes
        // "abcd-ef".
        assertEquals(before.stream().map(id -> id.replaceFirst("-", "")).toList(), ids("alice@email.com"));
        assertEquals("0", job("-lock", "alice"));
        assertEquals("2", job("-unlock", "alice"));
        assertEquals(before, ids("alice@email.com"));
        assertEquals("0", job("-unlock", "alice"));

        // after -change_to_new_id the old and the new client are both locked and unlocked
        job("-change_to_new_id", "alice:" + SECRET_SHA256);
        // The old and new alice clients, two per inbound, make 4.
        assertEquals("4", job("-lock", "alice"));
        assertEquals("4", job("-unlock", "alice"));
    }

    @Test
    void deleteRemovesUserFromEveryInbound() throws Exception {
        assertEquals("2", job("-delete", "alice"));
        assertEquals(List.of(), ids("alice@email.com"));
        assertEquals(2, ids("carol@email.com").size());
        assertEquals("0", job("-delete", "nobody"));

        // after -change_to_new_id the old and the new client are both removed
        job("-change_to_new_id", "carol:" + SECRET_SHA256);
        assertEquals("4", job("-delete", "carol"));
        assertEquals(List.of(), ids("carol@email.com"));
    }

    @Test
    void changePasswordGivesTheIdThatAddGives() throws Exception {
        job("-add", "bob:secret");
        List<String> added = ids("bob@email.com");
        assertEquals("2", job("-change_password", "bob:other"));
        // The id depends on the password, so a new password changes it and the first password
        // brings it back.
        assertNotEquals(added, ids("bob@email.com"));
        assertEquals("2", job("-change_password", "bob:secret"));
        assertEquals(added, ids("bob@email.com"));
    }

    @Test
    void changeToNewIdKeepsOldClientAndAddsPasswordBasedOne() throws Exception {
        List<String> old = ids("alice@email.com");
        assertEquals("4", job("-change_to_new_id", "alice:" + SECRET_SHA256 + ",carol:" + SECRET_SHA256));
        // The old clients keep their ids but move to the @old.com email.
        assertEquals(old, ids("alice@old.com"));
        String id = XrayUserManager.generateXrayId("alice", SECRET_SHA256);
        assertEquals(List.of(id, id), ids("alice@email.com"));
        assertEquals(2, ids("carol@old.com").size());
        // A second call for a user already converted changes nothing.
        assertEquals("0", job("-change_to_new_id", "alice:" + SECRET_SHA256));

        job("-add", "bob:secret");
        // A user added with the same password already has the password-based id, so no old client
        // is split off.
        assertEquals("0", job("-change_to_new_id", "bob:" + SECRET_SHA256));
    }

    @Test
    void errorsExitWithMessage() throws Exception {
        // Each failing run is paired by index with a text its stderr must contain; the
        // missing-file case checks only for the file name.
        Result[] results = {run(), run("-lock"), run("-config", config.toString()),
                run("-config", dir.resolve("missing.json").toString(), "-lock", "alice")};
        String[] messages = {"No args are specified", "You must specify username after -lock option",
                "No action is specified", "missing.json"};
        for(int i = 0; i < results.length; i++) {
            assertEquals(1, results[i].code(), messages[i]);
            assertTrue(results[i].err().contains(messages[i]), results[i].err());
        }
    }
}
