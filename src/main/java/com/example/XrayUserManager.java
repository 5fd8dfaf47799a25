/*
 * Edits the client list of an Xray JSON config from the command line, by username taken from the
 * part of each client's email before the "@". main parses the flags into one action, a username, a
 * password or a user map, and a config path, then dispatches to one handler. Each handler reads
 * the whole config with getConfigObject, walks every inbound's settings.clients array, and edits
 * the matching clients in memory. It rewrites the file with writeJson only when at least one
 * client changed, then prints the number of changes to standard output. Any exception is reported
 * by main on standard error, and the process exits with status 1.
 */
package com.example;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public class XrayUserManager {
    /**
     * One constant for each command-line option that selects an operation. Only the last such
     * option on the command line decides what main runs.
     */
    enum Action{
        LOCK, UNLOCK, ADD, DELETE, CHANGE_PASSWORD, CHANGE_TO_NEW_ID, HELP
    }

    public static void main(String[] args) {
        try {
            // These stay null until a flag sets them, and each handler reads only the values its
            // own flag sets. The config path has a default, so -config is optional.
            String username = null;
            Action action = null;
            String password = null;
            Map<String, String> users = null;
            String configFile = "/usr/local/etc/xray/config.json";

            // With no arguments the run ends at once with exit status 1 through the catch block
            // below.
            if(args.length <= 0)
                throw new IllegalArgumentException("No args are specified");

            // Options that take a value advance i past that value, so the value is never read as
            // an option itself. Unknown words fall into the default branch and are ignored.
            for(int i = 0; i < args.length ; i++) {
                String command = args[i];
                switch (command){
                    case "-lock" :
                        // checkArgs either throws or returns true, so the body runs whenever the
                        // option has a following word.
                        if(checkArgs(args, i, "You must specify username after -lock option")) {
                            username = args[++i];
                            action = Action.LOCK;
                        }
                        break;
                    case "-unlock":
                        if(checkArgs(args, i, "You must specify username after -unlock option")) {
                            username = args[++i];
                            action = Action.UNLOCK;
                        }
                        break;
                    // The config option only sets the path, and parsing ends before any action
                    // runs, so -config may come before or after the action flag.
                    case "-config":
                        if(checkArgs(args, i, "You must specify file address after -config option")) {
                            configFile = args[++i];
                        }
                        break;
                    case "-add":
                        if(checkArgs(args, i, "You must specify username:password after -add option")) {
                            String userpass = args[++i];
                            // The value must contain a colon; "bob" alone splits into one element,
                            // and reading index 1 throws, which ends the run with exit status 1.
                            // Any text after a second colon is dropped.
                            username = userpass.split(":")[0].trim();
                            password = userpass.split(":")[1].trim();
                            action = Action.ADD;
                        }
                        break;
                    case "-delete":
                        if(checkArgs(args, i, "You must specify username after -delete option")) {
                            username = args[++i];
                            action = Action.DELETE;
                        }
                        break;
                    case "-change_password":
                        if(checkArgs(args, i, "You must specify username:password after -change_password option")) {
                            String userpass = args[++i];
                            username = userpass.split(":")[0].trim();
                            password = userpass.split(":")[1].trim();
                            action = Action.CHANGE_PASSWORD;
                        }
                        break;
                    case "-change_to_new_id":
                        if(checkArgs(args, i, "You must specify list of user and passwords after -change_to_new_id option " +
                                "list must be in this format : username:encrypetdpassword,username2:password2")) {
                            // Each comma-separated entry becomes one map key and value, and a
                            // repeated username keeps its last value. The value is later passed to
                            // generateXrayId as is, without encryptPassword, so it must already be
                            // the encrypted password.
                            users = new HashMap<>();
                            String listOfUsers = args[++i];
                            String[] userpassSplit = listOfUsers.split(",");
                            for(String s : userpassSplit){
                                String[] splits = s.split(":");
                                users.put(splits[0].trim(), splits[1].trim());
                            }
                            action = Action.CHANGE_TO_NEW_ID;
                        }
                        break;
                    case "-h":
                        action = Action.HELP;
                        break;
                    default:
                        break;
                }
            }

            if(action == null)
                throw new IllegalArgumentException("No action is specified");

            // Each case hands over only the values its flag set; for example, username stays null
            // for CHANGE_TO_NEW_ID.
            switch (action){
                case LOCK:
                    lockUser(username, configFile);
                    break;
                case UNLOCK:
                    unlockUser(username, configFile);
                    break;
                case ADD:
                    addUser(username, password, configFile);
                    break;
                case DELETE:
                    deleteUser(username, configFile);
                    break;
                case CHANGE_PASSWORD:
                    changePassword(username, password, configFile);
                    break;
                case CHANGE_TO_NEW_ID:
                    updateToNewId(users, configFile);
                    break;
                case HELP:
                    showHelp();
                    break;
            }
        } catch (Exception e) {
            // Only the exception message is printed, so a failure shows one line on standard error
            // and exit status 1.
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }

    /**
     * Locks a user by making its id an invalid UUID in every inbound. Each client must have string
     * "email" and "id" members, or the read throws and the run fails. An email without "@" is
     * compared as a whole.
     */
    private static void lockUser(String username, String xrayConfigPath) throws Exception {
        JsonObject configJson = getConfigObject(xrayConfigPath);

        JsonArray inbounds = configJson.get("inbounds").getAsJsonArray();
        int updateCount = 0;

        for (int i = 0; i < inbounds.size(); ++i) {
            JsonObject inbound = inbounds.get(i).getAsJsonObject();
            JsonObject settings = null;

            if(inbound != null && inbound.has("settings")){
                settings = inbound.getAsJsonObject("settings");
                if(settings != null && settings.has("clients")){
                    JsonArray clients = settings.getAsJsonArray("clients");
                    for(int j = 0; j < clients.size(); j++){
                        JsonObject client = clients.get(j).getAsJsonObject();
                        String email = client.get("email").getAsString();
                        String emailUsername = email.split("@")[0].trim();
                        if(Objects.equals(emailUsername, username)){
                            String id = client.get("id").getAsString();
                            // a locked id is a UUID with its first dash removed, so it no longer matches
                            if(id.length() == 36){
                                String lockedId = id.replaceFirst("-", "");
                                client.addProperty("id", lockedId);
                                updateCount++;
                            }
                        }
                    }
                }
            }
        }

        // The printed count is the number of clients locked across all inbounds. Zero means the
        // file was left untouched.
        if(updateCount > 0)
            writeJson(configJson, xrayConfigPath);

        System.out.println(updateCount);
    }

    /**
     * Reverses lockUser for every client of the user in every inbound, using the same "email" and
     * "id" rules.
     */
    private static void unlockUser(String username, String xrayConfigPath) throws Exception {
        JsonObject configJson = getConfigObject(xrayConfigPath);

        JsonArray inbounds = configJson.get("inbounds").getAsJsonArray();
        int updateCount = 0;

        for (int i = 0; i < inbounds.size(); ++i) {
            JsonObject inbound = inbounds.get(i).getAsJsonObject();
            JsonObject settings = null;

            if(inbound != null && inbound.has("settings")){
                settings = inbound.getAsJsonObject("settings");
                if(settings != null && settings.has("clients")){
                    JsonArray clients = settings.getAsJsonArray("clients");
                    for(int j = 0; j < clients.size(); j++){
                        JsonObject client = clients.get(j).getAsJsonObject();
                        String email = client.get("email").getAsString();
                        String emailUsername = email.split("@")[0].trim();
                        if(Objects.equals(emailUsername, username)){
                            String id = client.get("id").getAsString();
                            // restore the first dash of the UUID, which sits after the first 8 characters
                            if(id.length() < 36){
                                String unlockedId = id.substring(0, 8) + "-" + id.substring(8);
                                client.addProperty("id", unlockedId);
                                updateCount++;
                            }
                        }
                    }
                }
            }
        }

        if(updateCount > 0)
            writeJson(configJson, xrayConfigPath);

        System.out.println(updateCount);
    }

    /**
     * Adds the user to each inbound that does not already have a client with that username. The
     * printed count is therefore the number of inbounds that gained a client.
     */
    private static void addUser(String username, String password, String xrayConfigPath) throws Exception {
        JsonObject configJson = getConfigObject(xrayConfigPath);
        JsonArray inbounds = configJson.get("inbounds").getAsJsonArray();
        int updateCount = 0;

        for (int i = 0; i < inbounds.size(); ++i) {
            JsonObject inbound = inbounds.get(i).getAsJsonObject();
            JsonObject settings = null;

            if(inbound != null && inbound.has("settings")){
                settings = inbound.getAsJsonObject("settings");
                if(settings != null && settings.has("clients")){
                    JsonArray clients = settings.getAsJsonArray("clients");
                    boolean userExists = false;
                    for(int j = 0; j < clients.size(); j++){
                        JsonObject client = clients.get(j).getAsJsonObject();
                        String email = client.get("email").getAsString();
                        String emailUsername = email.split("@")[0].trim();
                        // One match is enough to skip this inbound, so the scan stops early.
                        if(Objects.equals(emailUsername, username)){
                            userExists = true;
                            break;
                        }
                    }

                    if(!userExists){
                        JsonObject newClient = new JsonObject();
                        // The id depends only on the username and the value that
                        // PasswordUtil.encryptPassword returns. The same name and password
                        // therefore give the same id that changePassword would set.
                        newClient.addProperty("id", generateXrayId(username, PasswordUtil.encryptPassword(password)));
                        // The username is stored as the part before "@" of a fixed email host,
                        // which is how every handler finds it again.
                        newClient.addProperty("email", username + "@email.com");
                        newClient.addProperty("level", 0);

                        clients.add(newClient);
                        updateCount++;
                    }
                }
            }
        }

        if(updateCount > 0)
            writeJson(configJson, xrayConfigPath);

        System.out.println(updateCount);
    }

    /**
     * Moves each listed user to a password-based id while keeping the old client. Each email must
     * contain "@", because the host part is read at index 1.
     */
    private static void updateToNewId(Map<String, String> users, String xrayConfigPath) throws Exception {
        JsonObject configJson = getConfigObject(xrayConfigPath);

        JsonArray inbounds = configJson.get("inbounds").getAsJsonArray();
        int updateCount = 0;

        for (int i = 0; i < inbounds.size(); ++i) {
            JsonObject inbound = inbounds.get(i).getAsJsonObject();
            JsonObject settings = null;

            if(inbound != null && inbound.has("settings")){
                settings = inbound.getAsJsonObject("settings");
                if(settings != null && settings.has("clients")){
                    JsonArray clients = settings.getAsJsonArray("clients");
                    Set<String> usernames = users.keySet();
                    // clients.size() is read again on each pass, so clients appended here are also
                    // visited. They carry the new id and so fail the inequality check below, which
                    // stops them from being added again.
                    for(int j = 0; j < clients.size(); j++){
                        JsonObject client = clients.get(j).getAsJsonObject();
                        String email = client.get("email").getAsString();
                        String emailUsername = email.split("@")[0].trim();
                        String emailHost = email.split("@")[1].trim();
                        // the old client is kept under "@old.com" and a new one with the password based id is added
                        if(usernames.contains(emailUsername) && !Objects.equals("old.com", emailHost)){
                            String newId = generateXrayId(emailUsername, users.get(emailUsername));
                            // A client whose id already equals the computed id is left as it is
                            // and not counted.
                            if(!Objects.equals(client.get("id").getAsString(), newId)){
                                client.addProperty("email", emailUsername + "@old.com");
                                JsonObject newClient = new JsonObject();
                                newClient.addProperty("id", newId);
                                newClient.addProperty("email", emailUsername + "@email.com");
                                newClient.addProperty("level", 0);

                                clients.add(newClient);
                                updateCount++;
                            }
                        }
                    }
                }
            }
        }

        if(updateCount > 0)
            writeJson(configJson, xrayConfigPath);

        System.out.println(updateCount);
    }

    /**
     * Removes every client of the user from every inbound. The count is the total number of
     * clients removed.
     */
    private static void deleteUser(String username, String xrayConfigPath) throws Exception {
        JsonObject configJson = getConfigObject(xrayConfigPath);

        JsonArray inbounds = configJson.get("inbounds").getAsJsonArray();
        int updateCount = 0;

        for (int i = 0; i < inbounds.size(); ++i) {
            JsonObject inbound = inbounds.get(i).getAsJsonObject();
            JsonObject settings = null;

            if(inbound != null && inbound.has("settings")){
                settings = inbound.getAsJsonObject("settings");
                if(settings != null && settings.has("clients")){
                    JsonArray clients = settings.getAsJsonArray("clients");
                    for(int j = 0; j < clients.size(); j++){
                        JsonObject client = clients.get(j).getAsJsonObject();
                        String email = client.get("email").getAsString();
                        String emailUsername = email.split("@")[0].trim();
                        if(Objects.equals(emailUsername, username)){
                            // Removing shifts later clients down one place, so j is stepped back
                            // to visit the one that moved into this slot. For example, with [a, b,
                            // b], removing b at index 1 sets j to 0, and the loop then checks
                            // index 1, which held the second b.
                            clients.remove(j--);
                            updateCount++;
                        }
                    }
                }
            }
        }

        if(updateCount > 0)
            writeJson(configJson, xrayConfigPath);

        System.out.println(updateCount);
    }

    /**
     * Gives every client of the user in every inbound the id derived from the new password. A
     * client is counted even when its id was already equal, so the count is the number of matching
     * clients.
     */
    private static void changePassword(String username, String password, String xrayConfigPath) throws Exception{
        JsonObject configJson = getConfigObject(xrayConfigPath);
        JsonArray inbounds = configJson.get("inbounds").getAsJsonArray();
        int updateCount = 0;

        for (int i = 0; i < inbounds.size(); ++i) {
            JsonObject inbound = inbounds.get(i).getAsJsonObject();
            JsonObject settings = null;

            if(inbound != null && inbound.has("settings")){
                settings = inbound.getAsJsonObject("settings");
                if(settings != null && settings.has("clients")){
                    JsonArray clients = settings.getAsJsonArray("clients");
                    for(int j = 0; j < clients.size(); j++) {
                        JsonObject client = clients.get(j).getAsJsonObject();
                        String email = client.get("email").getAsString();
                        String emailUsername = email.split("@")[0].trim();
                        if (Objects.equals(username, emailUsername)){
                            client.addProperty("id", generateXrayId(username, PasswordUtil.encryptPassword(password)));
                            updateCount++;
                        }
                    }
                }
            }
        }

        if(updateCount > 0)
            writeJson(configJson, xrayConfigPath);

        System.out.println(updateCount);
    }

    /**
     * Builds a name-based UUID (version 3, MD5) from a fixed template that holds the username and
     * the encrypted password. The same pair always yields the same id. getBytes uses the platform
     * default charset, so non-ASCII names can hash differently on another platform.
     */
    public static String generateXrayId(String username, String encryptedPassword) {
        String id = null;
        try{
            id = UUID.nameUUIDFromBytes(String.format("smart-xray-username=%s&encryptedPassword=%s", username, encryptedPassword).getBytes()).toString();
        }catch(Exception e) {
            // Any failure is only printed, and null is returned instead of an id.
            System.err.println("invalid username " + username);
        }
        return id;
    }

    /**
     * FileWriter truncates the file and the whole config is written again with indentation. A
     * failure partway through the write leaves the file incomplete.
     */
    private static void writeJson(JsonObject configJson, String xrayConfigPath) throws IOException {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        File file = new File(xrayConfigPath);
        try (FileWriter writer = new FileWriter(file)) {
            gson.toJson(configJson, writer);
        }
    }

    /**
     * Reads the whole file into one JsonObject tree. The handlers change that tree in place and
     * pass the same object to writeJson.
     */
    private static JsonObject getConfigObject(String configPath) throws Exception {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        File configFile = new File(configPath);
        try (FileReader reader = new FileReader(configFile)) {
            return gson.fromJson(reader, JsonObject.class);
        }
    }

    /**
     * Prints one line per option to standard output. Nothing is read or written.
     */
    private static void showHelp() {
        System.out.println("-h showing this help");
        System.out.println("-lock username locks username in xray config if there is in it");
        System.out.println("-unlock username unlocks username in xray config if there is in it");
        System.out.println("-add username:password add new client in xray config if there is in it");
        System.out.println("-delete username delete username in xray config if there is in it");
        System.out.println("-change_password username:password changes client id in xray config if there is in it");
        System.out.println("-change_to_new_id [username:password,username2:password2] changes client old id to password base id in xray config if there is in it");
    }

    /**
     * Throws with the given message when the option at index is the last argument. For example,
     * for {"-lock"} the length is 1 and index 0, so 1 == 0 + 1 and it throws. Otherwise it returns
     * true; it never returns false.
     */
    private static boolean checkArgs(String[] args, int index, String message){
        if(args.length == index+1) {
            throw new IllegalArgumentException(message);
        }
        return true;
    }
}
