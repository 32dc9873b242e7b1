// Stand-in for Kidoz's EventBus message (an ad SDK, not served). analytics.events.SdkInitListener reads
// the type by ordinal: 1 init success, 2 no server result, 3 validation failure.
package com.kidoz.sdk.api.general;

public class EventMessage {
    public enum MessageType { OTHER, INIT_SDK, INIT_SDK_NO_SERVER_RESULT, INIT_SDK_VALIDATION_FAILED }

    private final MessageType messageType;

    public EventMessage(MessageType messageType) {
        this.messageType = messageType;
    }

    public MessageType getMessageType() {
        return messageType;
    }
}
