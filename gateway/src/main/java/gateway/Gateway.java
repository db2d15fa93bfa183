package gateway;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import kd.ebg.aqap.common.framework.bank.meta.BankMetaDataCollector;
import standin.Request;
import standin.ServiceRunner;

/**
 * The start. {@code list} prints each bank version with its registered services; {@code run BANK SERVICE FILE}
 * runs one service on the request file against the front-end stand-in on 127.0.0.1 and prints the
 * result, the bank's error if it raised one, and the requests it sent (to the front proxy too).
 */
public class Gateway {
    /**
     * The exit status is 0 when the service raised no error, 1 when it did, and 2 for a bad
     * command line.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 1 && args[0].equals("list")) {
            for (Map.Entry<String, BankMetaDataCollector> e : ServiceRunner.bankVersions().entrySet()) {
                StringBuilder line = new StringBuilder(e.getKey());
                e.getValue().getBizImplClasses().forEach(c -> line.append(' ').append(c.getSimpleName()));
                System.out.println(line);
            }
        } else if (args.length == 4 && args[0].equals("run")) {
            Request request = Request.parse(Files.readString(Path.of(args[3]), StandardCharsets.UTF_8));
            ServiceRunner.Result result = ServiceRunner.run(args[1], args[2], request);
            result.lines().forEach(System.out::println);
            for (int i = 0; i < result.sent.size(); i++) {
                // paths can be shorter than sent, so a request without a recorded path prints
                // without "to".
                System.out.println("sent" + (i < result.paths.size() ? " to " + result.paths.get(i) : "") + ": " + result.sent.get(i));
            }
            result.proxySent.forEach(sent -> System.out.println("sent to the front proxy: " + sent));
            System.exit(result.error == null ? 0 : 1);
        } else {
            System.err.println("usage: gateway list | gateway run BANK_VERSION SERVICE REQUEST_FILE");
            System.exit(2);
        }
    }
}
