/*
 * A plain stand-in for a Zebra label printer's raw port: a TCP listener on 127.0.0.1 that keeps
 * each ZPL job it receives (one connection is one job; a connection that sends nothing, like the
 * app's Test Printer, is none) and appends it to an output file. It answers nothing.
 * Run: PrinterStandIn [port, default 9100] [output file, default target/printer-jobs.txt]
 */
package com.zalnezo.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

public final class PrinterStandIn implements AutoCloseable {

    private final int requestedPort;
    private final Path outFile;
    private final List<String> jobs = new ArrayList<>();
    private ServerSocket serverSocket;

    /** port 0 picks a free port; a null outFile keeps the jobs in memory only. */
    public PrinterStandIn(int port, Path outFile) {
        this.requestedPort = port;
        this.outFile = outFile;
    }

    public PrinterStandIn start() throws IOException {
        serverSocket = new ServerSocket(requestedPort, 50, InetAddress.getByName("127.0.0.1"));
        daemon(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    daemon(() -> receive(socket));
                } catch (IOException closed) {
                    // close() ends the loop.
                }
            }
        });
        return this;
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    /** The jobs received so far, oldest first. */
    public synchronized List<String> jobs() {
        return new ArrayList<>(jobs);
    }

    /** Waits until count jobs have arrived; false on timeout. */
    public synchronized boolean awaitJobs(int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (jobs.size() < count && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return jobs.size() >= count;
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task, "printer-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    private void receive(Socket socket) {
        String job;
        try (Socket s = socket; InputStream in = s.getInputStream()) {
            job = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return;
        }
        if (job.isEmpty()) return;
        synchronized (this) {
            jobs.add(job);
            notifyAll();
            System.out.println("Printer stand-in: job " + jobs.size() + ", " + job.length() + " chars");
            if (outFile == null) return;
            try {
                if (outFile.getParent() != null) Files.createDirectories(outFile.getParent());
                Files.writeString(outFile, job + System.lineSeparator(),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                System.err.println("Printer stand-in cannot write " + outFile + ": " + e);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        Path out = Paths.get(args.length > 1 ? args[1] : "target/printer-jobs.txt");
        PrinterStandIn printer = new PrinterStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 9100, out).start();
        System.out.println("Printer stand-in on 127.0.0.1:" + printer.port() + ", jobs appended to " + out);
        Thread.currentThread().join();
    }
}
