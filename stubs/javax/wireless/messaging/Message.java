// Stand-in for the WMA (JSR 120) type of the same name, which no package registry serves.
// Only the members that ScoreService calls.
package javax.wireless.messaging;

public interface Message {

    void setAddress(String address);

}
