/*
 * Receives GetComputerResponse messages from a peer session and turns them into social network
 * updates. startUp registers a proxy around this agent as the session's receiver for that message
 * type. receiveMessage logs the message, hands the response's computer list to the updater that
 * the factory picks for the application, and then broadcasts a social-network change through the
 * controller's service. tearDown does nothing.
 */
package com.renrilin.crashplan.android.service.device;

import com.renrilin.crashplan.android.data.CrashPlanApplication;
import com.renrilin.crashplan.android.service.socialnetwork.ComputerDtoList;
import com.renrilin.crashplan.android.service.socialnetwork.EnterpriseSocialNetworkUpdater;
import com.renrilin.crashplan.android.service.socialnetwork.ISocialNetworkUpdater;
import com.renrilin.crashplan.android.service.socialnetwork.SocialNetworkUpdaterFactory;
import com.renrilin.crashplan.android.util.CPLog;
import com.renrilin.crashplan.android.util.Utils;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.ProtoWrapper;
import com.renrilin.messaging.Session;
import com.renrilin.peer.IPeerAgent;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.peer.exception.AgentTearDownException;
import com.renrilin.protos.core.CommandMessages;

public class DeviceAgent implements IPeerAgent {

    private final String TAG = getClass().getSimpleName();

    private final DeviceController controller;

    public DeviceAgent(DeviceController controller) {
        this.controller = controller;
    }

    @Override
    public void startUp(Session session) throws AgentStartUpException {
        //Receiver for GetComputerResponse messages
        MessageReceiverProxy defaultProxy = new MessageReceiverProxy(this);
        // Only this one message type is registered on the session for this agent.
        session.setMessageReceiver(defaultProxy, CommandMessages.GetComputerResponse.class);

    }

    @Override
    public void tearDown(Session session) throws AgentTearDownException {
    }

    public void receiveMessage(ProtoWrapper wrapper, CommandMessages.GetComputerResponse msg)
    {
        logReceipt(wrapper);
        // An error response is only logged and no updater is called, but the change event at the
        // end still fires on both paths.
        if (msg.hasError()) {
            CPLog.d(TAG, "Error receiving "+msg.getClass().getSimpleName()+": "+ msg.getError().getErrorDescription());
        }
        else {
            CrashPlanApplication cpa = Utils.getCpa(controller.service);
            ISocialNetworkUpdater snu = SocialNetworkUpdaterFactory.getSocialNetworkUpdater(cpa);
            // Both branches pass the same ComputerDtoList. The enterprise branch makes the call
            // through the EnterpriseSocialNetworkUpdater type.
            if (snu instanceof EnterpriseSocialNetworkUpdater) {
                EnterpriseSocialNetworkUpdater esnu = (EnterpriseSocialNetworkUpdater)snu;
                esnu.updateSocialNetwork(new ComputerDtoList(msg.getComputersList()));
            }
            else {
                snu.updateSocialNetwork(new ComputerDtoList(msg.getComputersList()));
            }
        }
        controller.service.getEventBroadcaster().sendSocialNetworkChanged();
    }


    /**
     * Logs the class name of the inner message when given a ProtoWrapper, and otherwise the class
     * name of the message itself.
     */
    private void logReceipt(IMessage msg) {

        Object o = msg;

        if ((msg instanceof ProtoWrapper)) {
            o = ((ProtoWrapper) msg).getMessage();
        }

        CPLog.d(TAG, "Received: " + o.getClass().getSimpleName());
    }

}
