/*
 * Stand-in for the speed-limiter unit, a Bluetooth serial device that can't be had here. It
 * speaks the unit's line protocol over two streams (under Robolectric, the two ends of its
 * Bluetooth socket): commands are lines ending "\r\n"; "hi" is answered "ready, talk to me",
 * "bye" with a line, "ras" with the stored speeds as "b = NNN c = NNN"; "b=NNN" and "c=NNN" store
 * the buzzer and the cut-off speed; anything else gets no reply. It stops when the phone closes
 * its end.
 */
package speedlimiter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SpeedLimiterUnit extends Thread {
    private final InputStream fromPhone;
    private final OutputStream toPhone;
    private volatile String buzzerSpeed;
    private volatile String cutOffSpeed;
    private final List<String> commands = new CopyOnWriteArrayList<>();

    public SpeedLimiterUnit(InputStream fromPhone, OutputStream toPhone, String buzzerSpeed, String cutOffSpeed) {
        this.fromPhone = fromPhone;
        this.toPhone = toPhone;
        this.buzzerSpeed = buzzerSpeed;
        this.cutOffSpeed = cutOffSpeed;
        setDaemon(true);
    }

    /** The command lines received so far, in order. */
    public List<String> getCommands() {
        return commands;
    }

    @Override
    public void run() {
        StringBuilder line = new StringBuilder();
        try {
            while (true) {
                int c;
                try {
                    c = fromPhone.read();
                } catch (IOException e) {
                    // A pipe refuses reads while the phone's last writing thread has ended and
                    // nothing is waiting: wait for the phone to write again.
                    Thread.sleep(50);
                    continue;
                }
                if (c < 0) {
                    break;
                }
                if (c == '\n') {
                    answer(line.toString().trim());
                    line.setLength(0);
                } else {
                    line.append((char) c);
                }
            }
        } catch (IOException | InterruptedException e) {
            // The phone has gone: the unit stops.
        }
    }

    private void answer(String command) throws IOException {
        commands.add(command);
        String reply = null;
        if (command.equals("hi")) {
            reply = "ready, talk to me";
        } else if (command.equals("bye")) {
            reply = "bye";
        } else if (command.equals("ras")) {
            reply = "b = " + buzzerSpeed + " c = " + cutOffSpeed;
        } else if (command.startsWith("b=")) {
            buzzerSpeed = command.substring(2);
        } else if (command.startsWith("c=")) {
            cutOffSpeed = command.substring(2);
        }
        if (reply != null) {
            toPhone.write((reply + "\r\n").getBytes());
            toPhone.flush();
        }
    }
}
