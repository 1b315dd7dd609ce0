package com.valsaro.metrorbt.jobs;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.valsaro.metrorbt.stubserver.ServerControl;

import org.junit.Test;

public class StartTest extends AppTestBase {

    /** A2: a stored token signs in silently and the main screen opens. */
    @Test
    public void storedTokenSignsInSilently() throws Exception {
        Intent next = signIn(ServerControl.addSubscriber(server, MSISDN, METRO_PCS, STANDARD, 0));
        assertEquals("com.valsaro.metrorbt.ui.main.MainActivity", next.getComponent().getClassName());
    }
}
