/*
 * Starts the WhatsApp Web bot with hooks that do nothing and server checks that return false.
 * Because serverIsUp() is false, each pass of the inherited loop stops right after chat discovery,
 * so no chats are read or forwarded.
 */
package renrenix.whatsapp;

import java.util.TimeZone;

import softlenz.util.Datetime;

public class BotCamara extends BotZap {
    private static String CHAT_ENTRY_POINT = "http://localhost/renrenix/rest/camara.ZapCmd/answer";

    public static void main(String[] args) throws Exception {
        Datetime.setThreadTimezone(TimeZone.getDefault());
        new BotCamara();
    }
    public BotCamara() throws Exception {
    }

    @Override
    public boolean sendToServer(Conversa c) throws Exception {
        return false;
    }

    @Override
    protected void afterInit() {
  
    }
    @Override
    protected void loopStop() {
    }
    @Override
    protected boolean ackToServer(int sms) {
        return false;
    }
    @Override
    protected boolean serverIsUp() {
        return false;
    }
    @Override
    protected void beforeInit() throws Exception {

    }

}
