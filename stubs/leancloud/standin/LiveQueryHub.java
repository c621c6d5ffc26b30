package leancloud.standin;

import cn.leancloud.Messages;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.extensions.IExtension;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Part of the LeanCloud stand-in server: the LiveQuery WebSocket (subprotocol lc.protobuf2.3, one
 * GenericCommand per binary frame). A login with service 1 is answered loggedin; events of the
 * subscribed queries are pushed to the open connections as data commands.
 */
class LiveQueryHub extends WebSocketServer {

    LiveQueryHub(String host, int port) {
        super(new InetSocketAddress(host, port), Collections.<Draft>singletonList(new Draft_6455(
                Collections.<IExtension>emptyList(), Collections.<IProtocol>singletonList(new Protocol("lc.protobuf2.3")))));
        setReuseAddr(true);
    }

    @Override
    public void onMessage(WebSocket socket, ByteBuffer frame) {
        try {
            Messages.GenericCommand command = Messages.GenericCommand.parseFrom(frame);
            if (command.getCmd() == Messages.CommandType.login) {
                socket.send(Messages.GenericCommand.newBuilder().setCmd(Messages.CommandType.loggedin)
                        .setService(1).setI(command.getI()).build().toByteArray());
            }
        } catch (Exception e) {
            System.err.println("LiveQuery: unreadable frame: " + e);
        }
    }

    /**
     * Sends one event of a subscribed query: op is create, update, enter, leave or delete.
     */
    void push(String queryId, String op, JSONObject object, List<String> updatedKeys) {
        JSONObject event = new JSONObject();
        event.put("op", op);
        event.put("query_id", queryId);
        event.put("object", object);
        event.put("updatedKeys", updatedKeys);
        byte[] frame = Messages.GenericCommand.newBuilder().setCmd(Messages.CommandType.data).setService(1)
                .setDataMessage(Messages.DataCommand.newBuilder().addIds(UUID.randomUUID().toString())
                        .addMsg(Messages.JsonObjectMessage.newBuilder().setData(JSON.toJSONString(event, SerializerFeature.DisableCircularReferenceDetect))))
                .build().toByteArray();
        // every open connection gets it: a client that reconnected keeps its subscriptions
        for (WebSocket socket : getConnections()) {
            if (socket.isOpen()) {
                socket.send(frame);
            }
        }
    }

    @Override
    public void onOpen(WebSocket socket, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket socket, int code, String reason, boolean remote) {
    }

    @Override
    public void onMessage(WebSocket socket, String message) {
    }

    @Override
    public void onError(WebSocket socket, Exception e) {
        System.err.println("LiveQuery: " + e);
    }

    @Override
    public void onStart() {
    }
}
