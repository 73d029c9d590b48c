// Stand-in for a licence server that refuses every request: it makes no key, checks none and grants nothing. The Salesforce
// stand-in serves it under /license/; the driver's SYS_ACTIVATELICENSE and SYS_INSTALLTRIALLICENSE ask it when the system
// property financialforce.licenseServer names it (http://127.0.0.1:{port}/license).
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

final class LicenseServerStandIn {
    private LicenseServerStandIn() {
    }

    static void refuse(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        String refusal = "{\"error\":\"license_refused\",\"error_description\":\"This licence server stand-in refuses every request.\"}";
        RestResources.reply(exchange, 403, "application/json;charset=UTF-8", refusal.getBytes(StandardCharsets.UTF_8));
    }
}
