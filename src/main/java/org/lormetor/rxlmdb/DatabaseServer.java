/*
 * Serves a gRPC key-value service over one LMDB environment, whose default database holds byte
 * keys and values. Single puts and deletes go straight to the database. A batch stream gathers
 * puts in memory and writes them in one write transaction when the client completes. Gets and
 * range scans each read inside a read transaction, and scans stream the matching entries in key
 * order. The main method reads the port and the directory from its arguments and closes the
 * environment only after the server has stopped.
 */
package org.lormetor.rxlmdb;

import static org.lmdbjava.ByteArrayProxy.PROXY_BA;
import static org.lmdbjava.DbiFlags.MDB_CREATE;

import com.google.protobuf.ByteString;
import io.grpc.Server;
import io.grpc.ServerBuilder;
import io.grpc.stub.StreamObserver;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.lmdbjava.CursorIterable;
import org.lmdbjava.CursorIterable.KeyVal;
import org.lmdbjava.Dbi;
import org.lmdbjava.Env;
import org.lmdbjava.KeyRange;
import org.lmdbjava.KeyRangeType;
import org.lmdbjava.Txn;

/** The server side of DatabaseService: keys and values in the default database of an LMDB environment. */
public class DatabaseServer implements DatabaseServiceGrpc.DatabaseService {

  /**
   * Used for every explicit transaction and closed by the shutdown hook in main only after the
   * server has terminated.
   */
  private final Env<byte[]> env;
  private final Dbi<byte[]> db;

  public DatabaseServer(Env<byte[]> env) {
    this.env = env;
    // The cast picks the String overload of openDbi, since a bare null would match more than one
    // overload.
    this.db = env.openDbi((String) null, MDB_CREATE);
  }

  /** Opens (and makes, if missing) an LMDB environment of 1 GiB at most in a directory. */
  public static Env<byte[]> openEnv(File directory) {
    // Makes the directory first because LMDB opens an environment inside a directory that already
    // exists.
    directory.mkdirs();
    return Env.create(PROXY_BA).setMapSize(1L << 30).open(directory);
  }

  @Override
  public void put(Rxdb.PutMsg request, StreamObserver<Rxdb.Empty> responseObserver) {
    // Without a transaction argument this put runs and commits in a write transaction of its own.
    db.put(request.getKey().toByteArray(), request.getVal().toByteArray());
    responseObserver.onNext(Rxdb.Empty.getDefaultInstance());
    responseObserver.onCompleted();
  }

  @Override
  public StreamObserver<Rxdb.PutMsg> batch(StreamObserver<Rxdb.Empty> responseObserver) {
    return new StreamObserver<Rxdb.PutMsg>() {
      // Each batch call gets its own list, and it holds the whole batch in memory until the client
      // completes.
      private final List<Rxdb.PutMsg> puts = new ArrayList<>();

      @Override
      public void onNext(Rxdb.PutMsg put) {
        puts.add(put);
      }

      @Override
      public void onError(Throwable t) {
        // the client gave up: nothing of this batch is written
      }

      @Override
      public void onCompleted() {
        // All puts share one transaction, so readers see all of the batch or none of it; if a put
        // throws, commit is skipped and closing the transaction drops it. Puts run in arrival
        // order, so for two puts of "k" the later value stays.
        try (Txn<byte[]> txn = env.txnWrite()) {
          for (Rxdb.PutMsg put : puts) {
            db.put(txn, put.getKey().toByteArray(), put.getVal().toByteArray());
          }
          txn.commit();
        }
        // The reply is sent only after the commit, so a client that waits for it can read every
        // write of the batch.
        responseObserver.onNext(Rxdb.Empty.getDefaultInstance());
        responseObserver.onCompleted();
      }
    };
  }

  @Override
  public void get(Rxdb.GetMsg request, StreamObserver<Rxdb.ValueMsg> responseObserver) {
    Rxdb.ValueMsg.Builder value = Rxdb.ValueMsg.newBuilder();
    try (Txn<byte[]> txn = env.txnRead()) {
      byte[] val = db.get(txn, request.getKey().toByteArray());
      // For an absent key the field stays unset, and the client reads it as empty bytes.
      if (val != null) {
        value.setVal(ByteString.copyFrom(val));
      }
    }
    responseObserver.onNext(value.build());
    responseObserver.onCompleted();
  }

  @Override
  public void delete(Rxdb.DeleteMsg request, StreamObserver<Rxdb.BooleanMsg> responseObserver) {
    // This is false when the key was absent, so a second delete of the same key gives false.
    boolean deleted = db.delete(request.getKey().toByteArray());
    responseObserver.onNext(Rxdb.BooleanMsg.newBuilder().setValue(deleted).build());
    responseObserver.onCompleted();
  }

  @Override
  public void scan(Rxdb.KeyRangeMsg request, StreamObserver<Rxdb.KeyValueMsg> responseObserver) {
    // An empty bound means that side is open: start "" with stop "b" gives FORWARD_AT_MOST, which
    // includes "b".
    boolean from = !request.getStart().isEmpty();
    boolean to = !request.getStop().isEmpty();
    KeyRangeType type = from
        ? (to ? KeyRangeType.FORWARD_CLOSED : KeyRangeType.FORWARD_AT_LEAST)
        : (to ? KeyRangeType.FORWARD_AT_MOST : KeyRangeType.FORWARD_ALL);
    KeyRange<byte[]> range = new KeyRange<>(type,
        from ? request.getStart().toByteArray() : null, to ? request.getStop().toByteArray() : null);
    // Resources close in reverse order, so the cursor closes before its transaction.
    try (Txn<byte[]> txn = env.txnRead(); CursorIterable<byte[]> entries = db.iterate(txn, range)) {
      for (KeyVal<byte[]> entry : entries) {
        responseObserver.onNext(Rxdb.KeyValueMsg.newBuilder()
            .setKey(ByteString.copyFrom(entry.key()))
            .setVal(ByteString.copyFrom(entry.val()))
            .build());
      }
    }
    responseObserver.onCompleted();
  }

  /** Serves DatabaseService on PORT over the LMDB environment in DIRECTORY until stopped. */
  public static void main(String[] args) throws Exception {
    Env<byte[]> env = openEnv(new File(args[1]));
    Server server = ServerBuilder.forPort(Integer.parseInt(args[0]))
        .addService(DatabaseServiceGrpc.bindService(new DatabaseServer(env)))
        .build()
        .start();
    System.out.println("rxlmdb listens on port " + server.getPort());
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      server.shutdown();
      try {
        server.awaitTermination();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      env.close();
    }));
    server.awaitTermination();
  }
}
