/*
 * Runs the service end to end. Before each test, a server on a free port is started over a new
 * LMDB environment in a temporary folder, and a plaintext channel is opened to it. The helpers
 * turn strings into UTF-8 messages and read the replies back as strings. After each test, the
 * channel, the server and then the environment are closed, so the environment is closed only once
 * no call is still using it.
 */
package org.lormetor.rxlmdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.protobuf.ByteString;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.Server;
import io.grpc.ServerBuilder;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.StreamObserver;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lmdbjava.Env;

public class DatabaseServerTest {

  @Rule public TemporaryFolder folder = new TemporaryFolder();

  private Env<byte[]> env;
  private Server server;
  private ManagedChannel channel;
  private DatabaseServiceGrpc.DatabaseServiceBlockingStub db;

  @Before
  public void start() throws Exception {
    env = DatabaseServer.openEnv(folder.getRoot());
    // Port 0 lets the system pick a free port, which getPort then reports to the channel.
    server = ServerBuilder.forPort(0)
        .addService(DatabaseServiceGrpc.bindService(new DatabaseServer(env)))
        .build()
        .start();
    channel = ManagedChannelBuilder.forAddress("localhost", server.getPort()).usePlaintext().build();
    db = DatabaseServiceGrpc.newBlockingStub(channel);
  }

  @After
  public void stop() throws Exception {
    channel.shutdownNow().awaitTermination(5, TimeUnit.SECONDS);
    server.shutdownNow().awaitTermination(5, TimeUnit.SECONDS);
    env.close();
  }

  private static Rxdb.PutMsg put(String key, String val) {
    return Rxdb.PutMsg.newBuilder()
        .setKey(ByteString.copyFromUtf8(key)).setVal(ByteString.copyFromUtf8(val)).build();
  }

  /**
   * An absent key comes back as "", because the unset value field reads as empty bytes.
   */
  private String get(String key) {
    return db.get(Rxdb.GetMsg.newBuilder().setKey(ByteString.copyFromUtf8(key)).build())
        .getVal().toStringUtf8();
  }

  private boolean delete(String key) {
    return db.delete(Rxdb.DeleteMsg.newBuilder().setKey(ByteString.copyFromUtf8(key)).build())
        .getValue();
  }

  /**
   * Passing "" for a bound leaves that side of the range open.
   */
  private List<String> scan(String start, String stop) {
    List<String> entries = new ArrayList<>();
    db.scan(Rxdb.KeyRangeMsg.newBuilder()
            .setStart(ByteString.copyFromUtf8(start)).setStop(ByteString.copyFromUtf8(stop)).build())
        .forEachRemaining(kv -> entries.add(kv.getKey().toStringUtf8() + "=" + kv.getVal().toStringUtf8()));
    return entries;
  }

  @Test
  public void putThenGetGivesTheNewestValue() throws Exception {
    db.put(put("k", "old"));
    // Waiting on the future makes sure the second put has finished before the read.
    DatabaseServiceGrpc.newFutureStub(channel).put(put("k", "new")).get(5, TimeUnit.SECONDS);
    assertEquals("new", get("k"));
  }

  @Test
  public void batchWritesItsPutsWhenTheStreamCompletes() throws Exception {
    // The batch call is asynchronous, and the server replies only after it commits, so waiting for
    // this reply orders the reads after the writes.
    CompletableFuture<Rxdb.Empty> answer = new CompletableFuture<>();
    StreamObserver<Rxdb.PutMsg> batch = DatabaseServiceGrpc.newStub(channel).batch(
        new StreamObserver<Rxdb.Empty>() {
          @Override
          public void onNext(Rxdb.Empty empty) {
            answer.complete(empty);
          }

          @Override
          public void onError(Throwable t) {
            answer.completeExceptionally(t);
          }

          @Override
          public void onCompleted() {}
        });
    batch.onNext(put("a", "1"));
    batch.onNext(put("b", "2"));
    batch.onCompleted();
    answer.get(5, TimeUnit.SECONDS);
    assertEquals("1", get("a"));
    assertEquals("2", get("b"));
  }

  @Test
  public void deleteTellsWhetherTheKeyWasThere() {
    db.put(put("k", "v"));
    assertTrue(delete("k"));
    assertEquals("", get("k"));
    assertFalse(delete("k"));
  }

  @Test
  public void scanStreamsTheKeysBetweenItsBoundsInKeyOrder() {
    // The keys are inserted out of order to show that the scan returns them in key order.
    for (String key : new String[] {"d", "b", "a", "c"}) {
      db.put(put(key, key.toUpperCase()));
    }
    // Both bounds are included: the range from "b" to "c" gives b and c and leaves out a and d.
    assertEquals(Arrays.asList("b=B", "c=C"), scan("b", "c"));
    assertEquals(Arrays.asList("a=A", "b=B"), scan("", "b"));
    assertEquals(Arrays.asList("c=C", "d=D"), scan("c", ""));
  }

  @Test
  public void anAbsentKeyGivesAnEmptyValueAndARefusedPutFailsOnlyItsOwnCall() {
    assertEquals("", get("absent"));
    try {
      // An empty key is refused, and the error reaches the client as a StatusRuntimeException.
      db.put(put("", "v"));
      fail("LMDB takes no empty key");
    } catch (StatusRuntimeException expected) {
      // the call ends with an error status
    }
    // The server still serves the calls that follow, so the refusal affected only its own call.
    db.put(put("k", "v"));
    assertEquals("v", get("k"));
  }
}
