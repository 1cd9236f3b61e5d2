/*
 * Tests Voice.voiceCall and Voice.queryVoice. A placed call must appear in the history with its
 * caller, callee and plausible start and end times. The history lists the newest call first and is
 * cut by a since id, a max id and a count; called runs a query with those three and keeps only
 * each call's callee, so lists of phones can be compared.
 */
package com.prirorex.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prirorex.StandInFixture;
import com.prirorex.domain.AccessToken;
import com.prirorex.domain.VoiceInfo;
import com.prirorex.domain.VoiceQueryParam;
import java.util.List;
import org.junit.jupiter.api.Test;

class VoiceTest extends StandInFixture {

    /**
     * The tests pass null for a bound they do not want and 20 as a count larger than any history
     * here.
     */
    private static List<String> called(AccessToken token, String sinceId, String maxId, int count) {
        VoiceQueryParam param = new VoiceQueryParam();
        param.setSinceId(sinceId);
        param.setMaxId(maxId);
        param.setCount(count);
        return Voice.queryVoice(token, param).stream().map(VoiceInfo::getCalled).toList();
    }

    @Test
    void callIsRecordedWithItsTimes() {
        AccessToken token = newUser();
        String caller = newPhone();
        String called = newPhone();
        // Taken before the call, so the recorded start must be at or after it and the end at or
        // after the start.
        long before = System.currentTimeMillis();
        assertTrue(Voice.voiceCall(token, caller, called));
        // A default query's first entry is the newest call.
        VoiceInfo call = Voice.queryVoice(token, new VoiceQueryParam()).get(0);
        assertEquals(List.of(caller, called), List.of(call.getCaller(), call.getCalled()));
        assertTrue(call.getStartTime() >= before && call.getEndTime() >= call.getStartTime(), call.toString());
    }

    @Test
    void historyIsNewestFirstAndPagedByIds() {
        AccessToken token = newUser();
        String caller = newPhone();
        String first = newPhone();
        String second = newPhone();
        String third = newPhone();
        Voice.voiceCall(token, caller, first);
        // An id taken between the first and the second call. The checks below rely on ids rising
        // in issue order: since mark gives the two later calls, and max mark gives only the first.
        String mark = server.nextId();
        Voice.voiceCall(token, caller, second);
        Voice.voiceCall(token, caller, third);
        assertEquals(List.of(third, second, first), called(token, null, null, 20));
        assertEquals(List.of(third, second), called(token, mark, null, 20));
        assertEquals(List.of(first), called(token, null, mark, 20));
        // A count of 1 keeps only the newest call.
        assertEquals(List.of(third), called(token, null, null, 1));
        // Another user sees none of these calls, so history is per user.
        assertEquals(List.of(), called(newUser(), null, null, 20));
    }
}
