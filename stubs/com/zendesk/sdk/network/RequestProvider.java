// Stand-in for the Zendesk SDK 1.x request provider: only the members this app calls.
package com.zendesk.sdk.network;

import com.zendesk.sdk.model.request.CreateRequest;
import com.zendesk.sdk.model.request.Request;
import com.zendesk.sdk.model.request.RequestUpdates;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.sdk.storage.RequestStorage;
import com.zendesk.service.ErrorResponseAdapter;
import com.zendesk.service.ZendeskCallback;
import com.zendesk.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates and lists the user's support requests. With no Zendesk server behind it, the requests
 * created through this provider are kept in memory for the life of the process, newest first.
 * A request's first comment is its description; an agent's reply (played by a test through
 * addAgentReply) adds one. Results are delivered on the main thread.
 */
public class RequestProvider {

    /** Status of a request nobody has worked on yet. */
    public static final String STATUS_NEW = "new";

    private final List<Request> mRequests = new ArrayList<>();
    private long mNextId = System.currentTimeMillis();

    public void createRequest(CreateRequest request, ZendeskCallback<CreateRequest> callback) {
        if (!checkReady(callback)) {
            return;
        }
        if (request == null || !StringUtils.hasLength(request.getDescription())) {
            MainThread.error(callback, new ErrorResponseAdapter("A request needs a description"));
            return;
        }

        final Request stored;
        synchronized (this) {
            String id = String.valueOf(mNextId++);
            stored = new Request(id, request.getSubject(), request.getDescription(), STATUS_NEW,
                    new Date(), 1);
            mRequests.add(0, stored);
        }
        // The description is the user's own comment, so it is never reported as an update.
        ZendeskConfig.INSTANCE.storage().requestStorage().setCommentCount(stored.getId(),
                stored.getCommentCount());

        CreateRequest created = new CreateRequest();
        created.setId(stored.getId());
        created.setSubject(request.getSubject());
        created.setDescription(request.getDescription());
        created.setEmail(request.getEmail());
        created.setTags(request.getTags());
        created.setAttachments(request.getAttachments());
        created.setCustomFields(request.getCustomFields());
        MainThread.success(callback, created);
    }

    public void getAllRequests(ZendeskCallback<List<Request>> callback) {
        if (!checkReady(callback)) {
            return;
        }
        List<Request> copy;
        synchronized (this) {
            copy = new ArrayList<>(mRequests);
        }
        MainThread.success(callback, copy);
    }

    /**
     * Compares each request's comment count with the count the user has seen (request storage)
     * and reports the requests with unseen comments.
     */
    public void getUpdatesForDevice(ZendeskCallback<RequestUpdates> callback) {
        if (!checkReady(callback)) {
            return;
        }
        List<Request> copy;
        synchronized (this) {
            copy = new ArrayList<>(mRequests);
        }
        RequestStorage storage = ZendeskConfig.INSTANCE.storage().requestStorage();
        Map<String, Integer> updates = new LinkedHashMap<>();
        for (Request request : copy) {
            Integer seen = storage.getCommentCount(request.getId());
            int unseen = request.getCommentCount() - (seen == null ? 0 : seen);
            if (unseen > 0) {
                updates.put(request.getId(), unseen);
            }
        }
        MainThread.success(callback, new RequestUpdates(updates));
    }

    /** An agent answers the request: it gains one comment. False when no such request exists. */
    synchronized boolean addAgentReply(String requestId) {
        for (int i = 0; i < mRequests.size(); i++) {
            Request r = mRequests.get(i);
            if (r.getId().equals(requestId)) {
                mRequests.set(i, new Request(r.getId(), r.getSubject(), r.getDescription(), "open",
                        r.getCreatedAt(), r.getCommentCount() + 1));
                return true;
            }
        }
        return false;
    }

    /** The requests kept, newest first. */
    synchronized List<Request> requests() {
        return new ArrayList<>(mRequests);
    }

    /** Forgets every request (the process lives on between the host's test runs). */
    synchronized void clearRequests() {
        mRequests.clear();
    }

    private boolean checkReady(ZendeskCallback<?> callback) {
        if (!ZendeskConfig.INSTANCE.isInitialized()) {
            MainThread.error(callback,
                    new ErrorResponseAdapter("Zendesk is not initialised, call init() first"));
            return false;
        }
        if (ZendeskConfig.INSTANCE.storage().identityStorage().getIdentity() == null) {
            MainThread.error(callback, new ErrorResponseAdapter("No identity is set"));
            return false;
        }
        return true;
    }
}
