/*
 * Wraps a list of per-handler result maps and merges them into one processing behaviour and one
 * outcome. Each map may hold entries under the three keys below, and a map without an entry counts
 * as CONTINUE and SUCCESS.
 */
package net.brilara.uptrust.proxy.base.handler;

import com.google.common.base.MoreObjects;

import java.util.List;
import java.util.Map;

import net.brilara.uptrust.service.EResult;

public class HandleResult {
	public static final String MESSAGE_RESULT_KEY = "message";
	
	public static final String OUTCOME_RESULT_KEY = "outcome";
	
	public static final String PROCESSING_BEHAVIOUR_RESULT_KEY = "processingBehaviour";
	
	private final List<Map<String, Object>> messages;
	
	public HandleResult(List<Map<String, Object>> messages) {
		this.messages = messages;
	}
	
	public List<Map<String, Object>> getResultData() {
		return messages;
	}
	
	/**
	 * Takes the highest-ordinal behaviour across all maps, so [IGNORE, ABORT] gives ABORT. An
	 * empty list gives CONTINUE.
	 */
	public EProcessingBehaviour getProcessingBehaviour() {
		return getResultData().stream()
			.map(map -> (EProcessingBehaviour) map.getOrDefault(PROCESSING_BEHAVIOUR_RESULT_KEY, EProcessingBehaviour.CONTINUE))
			.max((e1, e2) -> e1.compareTo(e2))
			.orElse(EProcessingBehaviour.CONTINUE);
	}
	
	/**
	 * Starts at SUCCESS and switches to UNDEFINED as soon as a value differs, and it stays
	 * UNDEFINED after that. The result is SUCCESS only if every map reports SUCCESS or omits the
	 * key. An empty list gives SUCCESS, and a list whose only outcome is something other than
	 * SUCCESS still ends as UNDEFINED.
	 */
	public EResult getResult() {
		return (EResult) getResultData().stream()
				.map(map -> map.getOrDefault(OUTCOME_RESULT_KEY, EResult.SUCCESS))
				.reduce(EResult.SUCCESS, (r1, r2) -> (r1 == r2) ? r1 : EResult.UNDEFINED);
	}
	
	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("Result", getResult())
				.add("Processing", getProcessingBehaviour())
				.add("Data", getResultData())
				.toString();
	}
}
