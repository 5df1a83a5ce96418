import com.jalnelix.vtrace.TraceId;
import com.jalnelix.vtrace.TraceStatus;
import com.jalnelix.vtrace.TraceType;
import com.jalnelix.vtrace.TracedHttpClient;
import com.jalnelix.vtrace.Utils;
import com.jalnelix.vtrace.Vtrace;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.HttpClients;

/**
 * Handles one pretend incoming request as a service would, with one traced outgoing GET.
 * Run: java -cp CLASSPATH example/VtraceExample.java URL
 */
public class VtraceExample {

    public static void main(String[] args) throws Exception {
        String traceId = TraceId.genTraceId();
        Vtrace.startTrace(traceId, null, TraceType.ROOT, "/example");
        Vtrace.userIp("192.168.1.10");
        Vtrace.record("orderId", "1001");
        try {
            new TracedHttpClient(HttpClients.createDefault()).execute(new HttpGet(args[0]), new BasicResponseHandler());
        } finally {
            Vtrace.endTrace(TraceStatus.OK, null);
        }
        System.out.println("traceId " + traceId);
        System.out.println("logs in " + Utils.getLogRoot());
        // the log writer and the config loader run on daemon threads: give them time to finish
        Thread.sleep(2000);
    }
}
