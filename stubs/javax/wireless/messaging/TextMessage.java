// Stand-in for the WMA (JSR 120) type of the same name, which no package registry serves.
// Only the members that ScoreService calls.
package javax.wireless.messaging;

public interface TextMessage extends Message {

    void setPayloadText(String text);

}
