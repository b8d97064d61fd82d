package com.renrilin.crashplan.android.service.archive;

import com.renrilin.crashplan.android.data.AppConfig;
import com.renrilin.crashplan.android.service.peer.PeerService;
import com.renrilin.crashplan.android.util.CPLog;
import com.renrilin.crashplan.android.util.UniqueNode;
import com.renrilin.utils.Time;

public class InterestingRootFinder {
    private static final String TAG = "InterestingRootFinder";

    private final PeerService peerService;
    private final NodeInfoProvider nodeInfoProvider;
    private final int archiveUpdateTimeoutInSeconds;

    public static InterestingRootFinder newInstance(PeerService service,
                                                    NodeInfoProvider nodeInfoProvider) {
        // Uses the configured node update timeout. Each blocking load in a lookup may wait up to
        // this long.
        return new InterestingRootFinder(service, nodeInfoProvider, AppConfig.getInstance().getNodeUpdateTimeoutSeconds());
    }

    public static InterestingRootFinder newInstance(PeerService service,
                                                    NodeInfoProvider nodeInfoProvider,
                                                    int archiveUpdateTimeoutInSeconds) {
        return new InterestingRootFinder(service, nodeInfoProvider, archiveUpdateTimeoutInSeconds);
    }

    private InterestingRootFinder(PeerService peerService,
                                  NodeInfoProvider nodeInfoProvider,
                                  int archiveUpdateTimeoutInSeconds) {
        this.peerService = peerService;
        this.nodeInfoProvider = nodeInfoProvider;
        this.archiveUpdateTimeoutInSeconds = archiveUpdateTimeoutInSeconds;
    }

    /**
     * Finds the "most interesting root" given a node.  The definition of
     * the "most interesting root node" is as follows,
     * <br><br>
     * <ol>
     *  <li>Child nodes must be initialized before the node can be processed.</li>
     *  <li>If node has no children, then the last known candidate remains the most interesting root.</li>
     *  <li>If a node's first child is directory and the node itself has only one child, then
     *      the child node is made the target and we attempt to find an interesting root under
     *      the child.</li>
     *  <li>If none of the rules can be applied to the target node, then the node itself
     *      is the most interesting root.</li>
     * </ol>
     * <br>
     * The criteria above is applied recursively to children of children until no
     * more interesting root node can be determined and an interesting root is then returned.
     *
     * @param node is the starting node which the user is requesting to navigate to. Used as a starting point for
     *             determining the most interesting root.
     * @return a the most interesting root node.
     */
    public UniqueNode findInterestingRoot(UniqueNode node) {
        // Never returns null; if no deeper root is found, the given node itself is returned.
        if (node == null) {
            throw new IllegalArgumentException("node is null");
        }
        NodeInfo nodeInfo = nodeInfoProvider.getNodeInfo(node);
        UniqueNode candidate = findMostInterestingRoot(node, node, nodeInfo);
        return candidate != null ? candidate : node;
    }

    /**
     * Attempts to find the most interested root node.  This method is called
     * recursively until it returns.  The last known candidate of the most
     * interesting root node is maintained and will be returned to callers
     * if no more interesting root node can be determined.
     *
     * @param lastKnownMostInterestingRoot is the last known most interesting root node.  Only
     *                                     the most recent candidate is stored.
     * @param candidate                    is the candidate node to process.
     * @param nodeInfo                     is the known info about the candidate node.
     * @return the most interesting root node.
     */
    private UniqueNode findMostInterestingRoot(UniqueNode lastKnownMostInterestingRoot,
                                               UniqueNode candidate,
                                               NodeInfo nodeInfo) {

        // Descends while each level is a single directory. For example, /a holding only /a/b,
        // which holds x and y, returns /a/b. If /a/b's children cannot be loaded in time, /a is
        // returned.
        CPLog.d(TAG, String.format("findMostInterestingRoot() - lastKnownMostInterestingRoot: %s, candidate: %s", lastKnownMostInterestingRoot, candidate));

        NodeInfo localCandidateNodeInfo = findChildren(candidate, nodeInfo);

        // When hasInitializedChildren is true, NodeInfo guarantees childNodeCount is set. When the
        // count is above zero, firstChildIsDirectory is set too, so the unboxing here cannot hit
        // null. The count check runs second for that reason.
        if (localCandidateNodeInfo.hasInitializedChildren && localCandidateNodeInfo.childNodeCount != 0) {
            if (localCandidateNodeInfo.childNodeCount == 1 && localCandidateNodeInfo.firstChildIsDirectory) {
                // we have a directory with only a single child (which is a directory) - so let's recurse
                UniqueNode childNode = new UniqueNode(
                        candidate.deviceGuid,
                        localCandidateNodeInfo.firstChildFileId,
                        candidate.destinationGuid);
                NodeInfo childNodeInfo = nodeInfoProvider.getNodeInfo(childNode);
                // The current candidate becomes the fallback, so a child that stays uninitialized
                // or empty yields this candidate.
                lastKnownMostInterestingRoot = findMostInterestingRoot(candidate, childNode, childNodeInfo);
            } else {
                // current candidate node has more than one child, or a single child that
                // isn't a directory - return the candidate as the most interesting root
                lastKnownMostInterestingRoot = candidate;
            }
        }
        // no initialized children on candidate node - return the last known most interesting root
        return lastKnownMostInterestingRoot;

    }


    private NodeInfo findChildren(UniqueNode node, NodeInfo nodeInfo) {

        NodeInfo latestInfo = nodeInfo;
        // If the blocking load ends any other way, such as a timeout, the stale info is kept. Its
        // uninitialized state makes the caller fall back to the last known root.
        if (!nodeInfo.hasInitializedChildren) {
            // node is not initialized, so the children will be loaded asynchronously,
            // so we make a blocking update request and then re-query to get the latest
            // node metadata and return the latest node metadata to the caller
            ArchiveBlockingRequest request = new ArchiveBlockingRequest(peerService);
            ArchiveBlockingRequest.UnblockedCause unblockedCause = makeBlockingUpdateRequest(node, request);
            if (unblockedCause == ArchiveBlockingRequest.UnblockedCause.LOADING_COMPLETED
                    || unblockedCause == ArchiveBlockingRequest.UnblockedCause.LOADING_COMPLETED_EMPTY_DIR) {
                latestInfo = nodeInfoProvider.getNodeInfo(node);
            }
        } else {
            // Node is initialized.  Just make a non-blocking request to get any updates. Re-querying
            // would mean calling findChildren on the response and would be redundant
            // since we already have that node metadata.
            makeUpdateRequest(node);
        }
        return latestInfo;
    }

    private ArchiveBlockingRequest.UnblockedCause makeBlockingUpdateRequest(final UniqueNode node, ArchiveBlockingRequest blocker) {
        CPLog.d(TAG, "Entering makeBlockingUpdateRequest()");
        final long startTime = Time.getNowInMillis();
        // The request is passed to the blocker as a Runnable instead of being sent directly, so
        // the blocker controls when it is issued relative to its wait.
        final ArchiveBlockingRequest.UnblockedCause unblockedCause = blocker.blockUntilArchiveChanges(archiveUpdateTimeoutInSeconds, node, new Runnable() {
            @Override
            public void run() {
                makeUpdateRequest(node);
            }
        });
        CPLog.d(TAG, "makeBlockingUpdateRequest() complete.  Total time: " + (Time.getNowInMillis() - startTime) + "ms");
        return unblockedCause;
    }

    private void makeUpdateRequest(final UniqueNode node) {
        // Non-blocking; children arrive later through the archive update path.
        peerService.findChildren(node);
    }
}
