package com.lanvorio.quasar;

import java.awt.Font;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

// A window that shows what the program writes to standard output and standard error after it is
// created, for a user who starts it without a terminal. It stays open until the user closes it.
class Console {
    Console() {
        JTextArea text = new JTextArea(20, 100);
        text.setEditable(false);
        text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        JFrame frame = new JFrame("Machine ID");
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.add(new JScrollPane(text));
        frame.pack();
        frame.setVisible(true);
        PrintStream stream = new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                String s = new String(b, off, len);
                SwingUtilities.invokeLater(() -> text.append(s));
            }
        }, true);
        System.setOut(stream);
        System.setErr(stream);
    }
}
