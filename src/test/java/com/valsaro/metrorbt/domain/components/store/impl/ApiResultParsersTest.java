/*
 * Checks how SlotApiResultParser maps a request status and a response body to a SlotManagerError,
 * and how it reads the result of a let-them-pick call.
 */
package com.valsaro.metrorbt.domain.components.store.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.valsaro.metrorbt.domain.components.api.ListenApiStatus;
import com.valsaro.metrorbt.domain.components.slot_manager.SlotManagerError;
import com.valsaro.metrorbt.domain.components.slot_manager.impl.SlotApiResultParser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiResultParsersTest {

    /**
     * Builds a failed response with ok set to false and the given code in errorStat.
     */
    private static JSONObject failure(String code) throws Exception {
        return new JSONObject("{\"ok\":false,\"errorStat\":{\"code\":\"" + code + "\",\"message\":\"m\"}}");
    }

    @Test
    public void slotErrorsFollowStatusThenCode() throws Exception {
        assertEquals(SlotManagerError.NONE,
                SlotApiResultParser.parseError(ListenApiStatus.DONE, new JSONObject("{\"ok\":true}")));
        // A network failure maps straight to a connection error, even without a body.
        assertEquals(SlotManagerError.CAN_NOT_CONNECT_TO_SERVER,
                SlotApiResultParser.parseError(ListenApiStatus.ERROR_NETWORK, null));
        assertEquals(SlotManagerError.PEOPLE_MAX_REACHED,
                SlotApiResultParser.parseError(ListenApiStatus.DONE, failure("PEOPLE_MAX_REACHED")));
        // A code the parser has no mapping for becomes UNKNOWN.
        assertEquals(SlotManagerError.UNKNOWN,
                SlotApiResultParser.parseError(ListenApiStatus.DONE, failure("CATEGORY_NOT_FOUND")));
        // A finished request with no body counts as a parsing error.
        assertEquals(SlotManagerError.PARSING_RESULT,
                SlotApiResultParser.parseError(ListenApiStatus.DONE, null));
        assertEquals("cmd-1", SlotApiResultParser.parseLetThemPick(new JSONObject("{\"result\":\"cmd-1\"}")));
        // When there is no "result" key, the parser returns null.
        assertNull(SlotApiResultParser.parseLetThemPick(new JSONObject("{}")));
    }
}
