// Stand-in for the WMA (JSR 120) type of the same name, which no package registry serves.
// Only the members that ScoreService calls.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message message) throws IOException;

}
