package com.zendesk.sdk.network;

import com.zendesk.sdk.model.request.Request;
import com.zendesk.sdk.network.impl.ZendeskConfig;

import java.util.List;

/** Test-only controls of the Zendesk stand-in: the agent's side of the user's support requests. */
public final class ZendeskControl {
    private ZendeskControl() {
    }

    /** The requests the user has sent, newest first. */
    public static List<Request> requests() {
        return provider().requests();
    }

    public static boolean addAgentReply(String requestId) {
        return provider().addAgentReply(requestId);
    }

    public static void clearRequests() {
        provider().clearRequests();
    }

    private static RequestProvider provider() {
        return ZendeskConfig.INSTANCE.provider().requestProvider();
    }
}
