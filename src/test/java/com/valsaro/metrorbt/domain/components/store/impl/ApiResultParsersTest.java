package com.valsaro.metrorbt.domain.components.store.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.valsaro.metrorbt.domain.components.api.ListenApiStatus;
import com.valsaro.metrorbt.domain.components.slot_manager.SlotManagerError;
import com.valsaro.metrorbt.domain.components.slot_manager.impl.SlotApiResultParser;
import com.valsaro.metrorbt.domain.components.store.StoreError;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiResultParsersTest {

    private static JSONObject failure(String code) throws Exception {
        return new JSONObject("{\"ok\":false,\"errorStat\":{\"code\":\"" + code + "\",\"message\":\"m\"}}");
    }

    @Test
    public void storeErrorsFollowStatusThenCode() throws Exception {
        JSONObject ok = new JSONObject("{\"ok\":true,\"result\":\"payload\"}");
        assertEquals(StoreError.NONE, StoreApiResultParser.parseError(ListenApiStatus.DONE, ok));
        assertEquals(StoreError.CAN_NOT_CONNECT_TO_SERVER,
                StoreApiResultParser.parseError(ListenApiStatus.ERROR_NETWORK, ok));
        assertEquals(StoreError.INVALID_PARAMETER,
                StoreApiResultParser.parseError(ListenApiStatus.ERROR_MISSING_PARAMS, null));
        assertEquals(StoreError.INSUFFICIENT_CREDIT,
                StoreApiResultParser.parseError(ListenApiStatus.DONE, failure("INSUFFICIENT_CREDIT")));
        assertEquals(StoreError.CAN_NOT_FOUND_CATEGORY,
                StoreApiResultParser.parseError(ListenApiStatus.DONE, failure("CATEGORY_NOT_FOUND")));
        assertEquals(StoreError.UNKNOWN,
                StoreApiResultParser.parseError(ListenApiStatus.DONE, failure("SOMETHING_NEW")));
        assertEquals(StoreError.PARSING_RESULT,
                StoreApiResultParser.parseError(ListenApiStatus.DONE, new JSONObject("{}")));
        assertEquals("payload", StoreApiResultParser.parsePayload(ok));
        assertEquals("m", StoreApiResultParser.parseApiResultMessage(failure("INVALID_TOKEN")));
    }

    @Test
    public void slotErrorsFollowStatusThenCode() throws Exception {
        assertEquals(SlotManagerError.NONE,
                SlotApiResultParser.parseError(ListenApiStatus.DONE, new JSONObject("{\"ok\":true}")));
        assertEquals(SlotManagerError.CAN_NOT_CONNECT_TO_SERVER,
                SlotApiResultParser.parseError(ListenApiStatus.ERROR_NETWORK, null));
        assertEquals(SlotManagerError.PEOPLE_MAX_REACHED,
                SlotApiResultParser.parseError(ListenApiStatus.DONE, failure("PEOPLE_MAX_REACHED")));
        assertEquals(SlotManagerError.UNKNOWN,
                SlotApiResultParser.parseError(ListenApiStatus.DONE, failure("CATEGORY_NOT_FOUND")));
        assertEquals(SlotManagerError.PARSING_RESULT,
                SlotApiResultParser.parseError(ListenApiStatus.DONE, null));
        assertEquals("cmd-1", SlotApiResultParser.parseLetThemPick(new JSONObject("{\"result\":\"cmd-1\"}")));
        assertNull(SlotApiResultParser.parseLetThemPick(new JSONObject("{}")));
    }
}
