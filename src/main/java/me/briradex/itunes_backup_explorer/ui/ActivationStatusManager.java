/*
 * Stores activation in a properties file inside a dot-named folder under the user's home
 * directory, holding an activated flag and the registered email. saveActivationStatus writes the
 * file, isActivated and getActivatedEmail read it back, and clearActivationStatus deletes it. All
 * four rebuild the same path from user.home on each call. IOExceptions are printed and swallowed,
 * so readers fall back to false or null.
 */
package me.briradex.itunes_backup_explorer.ui;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public class ActivationStatusManager {
    private static final String ACTIVATION_FILE = "activation.properties"; // 使用 properties 文件
    private static final String KEY_ACTIVATED = "activated";
    private static final String KEY_EMAIL = "email";

    // 保存激活状态和注册邮箱
    public static void saveActivationStatus(String email) {
        try {
            Properties props = new Properties();
            props.setProperty(KEY_ACTIVATED, "true");
            // A null email is stored as an empty string, so getActivatedEmail then returns ""
            // rather than null.
            props.setProperty(KEY_EMAIL, email != null ? email : "");

            Path filePath = Paths.get(System.getProperty("user.home"), ".any2extract", ACTIVATION_FILE);
            // Creates the folder on first save, because FileOutputStream fails when the parent
            // directory does not exist.
            Files.createDirectories(filePath.getParent());
            try (OutputStream output = new FileOutputStream(filePath.toFile())) {
                // store rewrites the whole file, replacing any earlier email. It writes the given
                // comment plus a timestamp comment line.
                props.store(output, "Activation Status");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // 检查激活状态
    public static boolean isActivated() {
        try {
            Path filePath = Paths.get(System.getProperty("user.home"), ".any2extract", ACTIVATION_FILE);
            if (!Files.exists(filePath)) {
                return false; // 如果激活文件不存在，则返回 false
            }

            Properties props = new Properties();
            try (InputStream input = new FileInputStream(filePath.toFile())) {
                props.load(input);
                // Any value other than exactly "true", including a missing key, counts as not
                // activated.
                return "true".equals(props.getProperty(KEY_ACTIVATED, "false"));
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    // 清除激活状态
    public static void clearActivationStatus() {
        try {
            Path filePath = Paths.get(System.getProperty("user.home"), ".any2extract", ACTIVATION_FILE);

            if (Files.exists(filePath)) {
                // After deletion, isActivated returns false and getActivatedEmail returns null.
                Files.delete(filePath);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // 获取已激活的邮箱
    public static String getActivatedEmail() {
        try {
            Path filePath = Paths.get(System.getProperty("user.home"), ".any2extract", ACTIVATION_FILE);

            if (!Files.exists(filePath)) {
                return null;
            }

            Properties props = new Properties();
            try (InputStream input = new FileInputStream(filePath.toFile())) {
                props.load(input);
                // Returns null when the file lacks the email key, and an empty string when a null
                // email was saved.
                return props.getProperty(KEY_EMAIL, null);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
