// Stand-in for the host platform: one kind of class the host creates and calls (see the runner).
package kd.bos.host;

import com.alibaba.fastjson.JSONObject;

public interface Kind {

	/** Fires the host's events for this kind on the scenario and returns what they computed. */
	JSONObject run(Scenario sc) throws Exception;
}
