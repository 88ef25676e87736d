// The caller's part, as a build plug-in does it: settings and paths in, the agent's answers out.
// Run from the project root after `mvn -B package`:
//   java -cp 'target/classes:target/lib/*' example/ScanExample.java example/example.properties <paths...>
import com.tellenix.codeinsight.plugins.agent.ExecutionContext;
import com.tellenix.codeinsight.plugins.agent.ScanExecutor;

import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Properties;

public class ScanExample {
	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		try (FileInputStream in = new FileInputStream(args[0])) {
			settings.load(in);
		}
		ScanExecutor executor = new ScanExecutor(ExecutionContext.getInstance(settings, System.out));
		System.out.println("Connection: " + executor.testConnection());
		String result = executor.scanCodebase(Arrays.asList(args).subList(1, args.length));
		System.out.println("Scan: " + result);
		if (result.equals("FAILURE")) {
			System.exit(1);
		}
	}
}
