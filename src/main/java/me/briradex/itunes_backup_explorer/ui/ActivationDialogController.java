/*
 * Runs an activation dialog. handleActivate reads the email and license key fields and sends them
 * as query parameters in a GET request to the registration server. It then reads the last
 * character of the response body as a status code. Status 0 records activation through
 * ActivationStatusManager and closes the dialog; any other status, a non-200 response or an
 * IOException shows an error alert. handlePurchaseLicense opens a purchase page in the system
 * browser, choosing the page by operating system. Both handlers are bound from FXML, so the
 * annotated fields must be injected before either one runs.
 */
package me.briradex.itunes_backup_explorer.ui;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class ActivationDialogController {
    // The REGISTRATION_SERVER environment variable points registration at another server.
    private static final String REGISTRATION_SERVER = System.getenv().getOrDefault("REGISTRATION_SERVER", "https://www.registration-server.example");
    @FXML private TextField emailField;
    @FXML private TextField licenseKeyField;
    @FXML private Button activateButton;
    @FXML private Button purchaseLicenseButton;

    @FXML
    private void handleActivate() {
        // An empty field gives an empty string, which the check below rejects before any network
        // call is made.
        String email = emailField.getText();
        String licenseKey = licenseKeyField.getText();

        // 检查 email 和 licenseKey 是否为空
        if (email.isEmpty() || licenseKey.isEmpty()) {
            System.out.println("Email or license key is empty.");
            DataRecoveryController.showAlert("No Input", "Email or license key is empty.");
            return;
        }

        try {
            // 检测当前操作系统
            String os = System.getProperty("os.name").toLowerCase();
            // The default pid is 27. Only an os.name that contains "mac" after lower-casing
            // switches it to 28.
            String urlString = REGISTRATION_SERVER + "/admin/checkregister.php?pid=27";

            if (os.contains("mac")) {
                // 如果是 macOS，使用 pid=28
                urlString = REGISTRATION_SERVER + "/admin/checkregister.php?pid=28";
            }

            // 构建请求 URL
            String params = "&email=" + URLEncoder.encode(email, StandardCharsets.UTF_8) +
                    "&license=" + URLEncoder.encode(licenseKey, StandardCharsets.UTF_8);
            URL url = new URL(urlString + params);

            // 打开 HTTP 连接并发送 GET 请求
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");

            // getResponseCode sends the request. A connection failure surfaces here as an
            // IOException and is handled by the catch below.
            int responseCode = connection.getResponseCode();
            System.out.println("Response Code: " + responseCode);

            // 检查响应代码
            if (responseCode == 200) {
                // readLine drops line breaks, so a body of "ok" then "0" on two lines becomes
                // "ok0". Its last character is still the status.
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String inputLine;
                StringBuilder content = new StringBuilder();
                while ((inputLine = in.readLine()) != null) {
                    content.append(inputLine);
                }
                in.close();
                System.out.println("Response Body: " + content);

                // 解析服务器返回的状态码（最后一个数字）
                String statusCode = content.substring(content.length() - 1, content.length());
                // Only the final character of the joined body counts. A body ending in "4" shows
                // the "License not found." alert, and any character outside 0 to 5 falls through
                // to the generic connection error.
                if ("0".equals(statusCode)) {
                    // 注册成功，保存激活状态并关闭窗口
                    ActivationStatusManager.saveActivationStatus(email);
                    // Activation is saved before the window closes, so a later isActivated call
                    // sees it. The success alert appears after the dialog is gone.
                    closeWindow();
                    DataRecoveryController.showAlert("Success", "Registration successful!");
                } else {
                    // 根据不同的状态码显示错误信息
                    if ("1".equals(statusCode)) {
                        DataRecoveryController.showAlert("Error", "Network error.");
                    } else if ("2".equals(statusCode)) {
                        DataRecoveryController.showAlert("Error", "License revoked.");
                    } else if ("3".equals(statusCode)) {
                        DataRecoveryController.showAlert("Error", "License user limit exceeded.");
                    } else if ("4".equals(statusCode)) {
                        DataRecoveryController.showAlert("Error", "License not found.");
                    } else if ("5".equals(statusCode)) {
                        DataRecoveryController.showAlert("Error", "Email and license mismatch.");
                    } else {
                        DataRecoveryController.showAlert("Error", "Unable to connect to the registration server.");
                    }
                    return; // 发生错误后直接返回
                }
            } else {
                // 如果 HTTP 响应代码不是 200，显示无法连接的错误
                DataRecoveryController.showAlert("Error", "Unable to connect to the registration server.");
                return; // 发生错误后直接返回
            }

        } catch (IOException e) {
            // 捕获网络异常
            DataRecoveryController.showAlert("Error", "Unable to connect to the registration server.");
            // The IOException is rethrown unchecked after the alert has been shown, so it
            // propagates out of the FXML handler.
            throw new RuntimeException(e);
        }

        // 注册成功后记录日志并关闭窗口
        System.out.println("Activate button clicked");
        // Control reaches this point only after status 0, because every other branch returns or
        // throws.
        closeWindow();
    }
    @FXML
    private void handlePurchaseLicense() {
        System.out.println("Purchase License button clicked");

        // 检测当前操作系统
        String os = System.getProperty("os.name").toLowerCase();
        // This uses the same os.name test as handleActivate. macOS gets the mac purchase page and
        // every other system gets the Windows page.
        if (os.contains("mac")) {
            // 如果是 macOS，使用 Desktop.browse() 打开购买链接
            try {
                URI uri = new URI("https://www.vendor-shop.example/purchase/any2extract-for-mac.html");
                // Desktop.browse passes the URI to the default browser. Its checked failures are
                // rethrown unchecked.
                Desktop.getDesktop().browse(uri);
            } catch (IOException | URISyntaxException e) {
                throw new RuntimeException(e);
            }
        } else {
            // 如果不是 macOS，使用 Desktop.browse() 打开另一个链接
            try {
                URI uri = new URI("https://www.vendor-shop.example/purchase/any2extract-for-windows.html");
                Desktop.getDesktop().browse(uri);
            } catch (IOException | URISyntaxException e) {
                throw new RuntimeException(e);
            }
        }
    }


    /**
     * Closes the Stage that owns activateButton's scene, which is the window showing this
     * controller's dialog.
     */
    private void closeWindow() {
        // 获取当前窗口并关闭
        Stage stage = (Stage) activateButton.getScene().getWindow();
        stage.close();
    }
}
