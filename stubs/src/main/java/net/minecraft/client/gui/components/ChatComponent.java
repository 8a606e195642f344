// Stand-in for Minecraft's ChatComponent: the chat's messages, newest last; each is also printed to the console so a tester sees it; the last ones are drawn while fresh.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class ChatComponent {
    private final Minecraft minecraft;
    private final List<Line> lines = new ArrayList<>();

    public ChatComponent(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void addMessage(Component message) {
        lines.add(new Line(message, minecraft.gui.getGuiTicks()));
        System.out.println("[Chat] " + message.getString());
    }

    /** The last ten messages from the last ten seconds, bottom left. */
    public void render(GuiGraphics graphics, int tick) {
        int y = graphics.guiHeight() - 40;
        int shown = 0;
        for (int i = lines.size() - 1; i >= 0 && shown < 10; i--, shown++) {
            Line line = lines.get(i);
            if (tick - line.addedTime > 200) {
                break;
            }
            graphics.drawString(minecraft.font, line.content, 2, y, 0xFFFFFF);
            y -= 9;
        }
    }

    private record Line(Component content, int addedTime) {
    }
}
