/*
 * Defines the gRPC client stubs and server binding for a key-value service with five calls: Put,
 * Batch, Get, Delete and Scan. The static method descriptors are shared by both sides; they fix
 * each call's full name, streaming kind and protobuf marshallers. Client stubs wrap a Channel and
 * open a new call from the matching descriptor on every invocation. The async stub offers all five
 * calls, the blocking stub has no Batch, and the future stub offers only the three unary calls. On
 * the server, bindService wraps an implementation in MethodHandlers instances that dispatch
 * incoming calls by an integer method id.
 */
package org.lormetor.rxlmdb;

import static io.grpc.MethodDescriptor.generateFullMethodName;
import static io.grpc.stub.ClientCalls.asyncClientStreamingCall;
import static io.grpc.stub.ClientCalls.asyncServerStreamingCall;
import static io.grpc.stub.ClientCalls.asyncUnaryCall;
import static io.grpc.stub.ClientCalls.blockingServerStreamingCall;
import static io.grpc.stub.ClientCalls.blockingUnaryCall;
import static io.grpc.stub.ClientCalls.futureUnaryCall;
import static io.grpc.stub.ServerCalls.asyncClientStreamingCall;
import static io.grpc.stub.ServerCalls.asyncServerStreamingCall;
import static io.grpc.stub.ServerCalls.asyncUnaryCall;

public class DatabaseServiceGrpc {

  /**
   * All members are static, so the class is never instantiated.
   */
  private DatabaseServiceGrpc() {}

  /**
   * bindService uses this name, but each descriptor passes the same literal again to
   * generateFullMethodName, so both must change together or clients and server will disagree on
   * the full method names.
   */
  public static final String SERVICE_NAME = "DatabaseService";

  // Static method descriptors.
  public static final io.grpc.MethodDescriptor<Rxdb.PutMsg,
      Rxdb.Empty> METHOD_PUT =
      io.grpc.MethodDescriptor.create(
          io.grpc.MethodDescriptor.MethodType.UNARY,
          generateFullMethodName(
              "DatabaseService", "Put"),
          io.grpc.protobuf.ProtoUtils.marshaller(Rxdb.PutMsg.getDefaultInstance()),
          io.grpc.protobuf.ProtoUtils.marshaller(Rxdb.Empty.getDefaultInstance()));
  /**
   * Uses the same message types as Put but is CLIENT_STREAMING: the client sends any number of
   * PutMsg and the server answers once with a single Empty.
   */
  public static final io.grpc.MethodDescriptor<Rxdb.PutMsg,
      Rxdb.Empty> METHOD_BATCH =
      io.grpc.MethodDescriptor.create(
          io.grpc.MethodDescriptor.MethodType.CLIENT_STREAMING,
          generateFullMethodName(
              "DatabaseService", "Batch"),
          io.grpc.protobuf.ProtoUtils.marshaller(Rxdb.PutMsg.getDefaultInstance()),
          io.grpc.protobuf.ProtoUtils.marshaller(Rxdb.Empty.getDefaultInstance()));
  public static final io.grpc.MethodDescriptor<Rxdb.GetMsg,
      Rxdb.ValueMsg> METHOD_GET =
      io.grpc.MethodDescriptor.create(
          io.grpc.MethodDescriptor.MethodType.UNARY,
          generateFullMethodName(
              "DatabaseService", "Get"),
          io.grpc.protobuf.ProtoUtils.marshaller(Rxdb.GetMsg.getDefaultInstance()),
          io.grpc.protobuf.ProtoUtils.marshaller(Rxdb.ValueMsg.getDefaultInstance()));
  public static final io.grpc.MethodDescriptor<Rxdb.DeleteMsg,
      Rxdb.BooleanMsg> METHOD_DELETE =
      io.grpc.MethodDescriptor.create(
          io.grpc.MethodDescriptor.MethodType.UNARY,
          generateFullMethodName(
              "DatabaseService", "Delete"),
          io.grpc.protobuf.ProtoUtils.marshaller(Rxdb.DeleteMsg.getDefaultInstance()),
          io.grpc.protobuf.ProtoUtils.marshaller(Rxdb.BooleanMsg.getDefaultInstance()));
  /**
   * SERVER_STREAMING: one KeyRangeMsg request yields a stream of KeyValueMsg responses.
   */
  public static final io.grpc.MethodDescriptor<Rxdb.KeyRangeMsg,
      Rxdb.KeyValueMsg> METHOD_SCAN =
      io.grpc.MethodDescriptor.create(
          io.grpc.MethodDescriptor.MethodType.SERVER_STREAMING,
          generateFullMethodName(
              "DatabaseService", "Scan"),
          io.grpc.protobuf.ProtoUtils.marshaller(Rxdb.KeyRangeMsg.getDefaultInstance()),
          io.grpc.protobuf.ProtoUtils.marshaller(Rxdb.KeyValueMsg.getDefaultInstance()));

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static DatabaseServiceStub newStub(io.grpc.Channel channel) {
    // The channel is not owned by the stub; several stubs may share it and it is shut down
    // elsewhere.
    return new DatabaseServiceStub(channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static DatabaseServiceBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    return new DatabaseServiceBlockingStub(channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static DatabaseServiceFutureStub newFutureStub(
      io.grpc.Channel channel) {
    return new DatabaseServiceFutureStub(channel);
  }

  /**
   * Implemented both by the async client stub and by server-side implementations given to
   * bindService; results come back through the response observer rather than return values.
   */
  public static interface DatabaseService {

    public void put(Rxdb.PutMsg request,
        io.grpc.stub.StreamObserver<Rxdb.Empty> responseObserver);

    /**
     * Returns the observer on which the caller pushes PutMsg values and then calls onCompleted;
     * the single Empty reply arrives on responseObserver.
     */
    public io.grpc.stub.StreamObserver<Rxdb.PutMsg> batch(
        io.grpc.stub.StreamObserver<Rxdb.Empty> responseObserver);

    public void get(Rxdb.GetMsg request,
        io.grpc.stub.StreamObserver<Rxdb.ValueMsg> responseObserver);

    public void delete(Rxdb.DeleteMsg request,
        io.grpc.stub.StreamObserver<Rxdb.BooleanMsg> responseObserver);

    public void scan(Rxdb.KeyRangeMsg request,
        io.grpc.stub.StreamObserver<Rxdb.KeyValueMsg> responseObserver);
  }

  /**
   * Has no batch method, because client-streaming calls are exposed only on the async stub.
   */
  public static interface DatabaseServiceBlockingClient {

    public Rxdb.Empty put(Rxdb.PutMsg request);

    public Rxdb.ValueMsg get(Rxdb.GetMsg request);

    public Rxdb.BooleanMsg delete(Rxdb.DeleteMsg request);

    /**
     * The returned iterator pulls KeyValueMsg values from the response stream as it is advanced,
     * blocking until the next one arrives or the stream ends.
     */
    public java.util.Iterator<Rxdb.KeyValueMsg> scan(
        Rxdb.KeyRangeMsg request);
  }

  /**
   * Offers only the unary calls; neither batch nor scan has a future-style form here.
   */
  public static interface DatabaseServiceFutureClient {

    public com.google.common.util.concurrent.ListenableFuture<Rxdb.Empty> put(
        Rxdb.PutMsg request);

    public com.google.common.util.concurrent.ListenableFuture<Rxdb.ValueMsg> get(
        Rxdb.GetMsg request);

    public com.google.common.util.concurrent.ListenableFuture<Rxdb.BooleanMsg> delete(
        Rxdb.DeleteMsg request);
  }

  /**
   * Copies made through AbstractStub methods such as withDeadline share the channel but carry
   * their own CallOptions.
   */
  public static class DatabaseServiceStub extends io.grpc.stub.AbstractStub<DatabaseServiceStub>
      implements DatabaseService {
    private DatabaseServiceStub(io.grpc.Channel channel) {
      super(channel);
    }

    private DatabaseServiceStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * AbstractStub calls this to create those copies, so the copies keep this concrete type and
     * its call methods.
     */
    @Override
    protected DatabaseServiceStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      return new DatabaseServiceStub(channel, callOptions);
    }

    @Override
    public void put(Rxdb.PutMsg request,
        io.grpc.stub.StreamObserver<Rxdb.Empty> responseObserver) {
      // A fresh ClientCall is created for every request; the single response or the error status
      // is delivered to responseObserver without blocking the caller.
      asyncUnaryCall(
          getChannel().newCall(METHOD_PUT, getCallOptions()), request, responseObserver);
    }

    @Override
    public io.grpc.stub.StreamObserver<Rxdb.PutMsg> batch(
        io.grpc.stub.StreamObserver<Rxdb.Empty> responseObserver) {
      // Returns at once; nothing is sent until the caller writes to the returned observer.
      return asyncClientStreamingCall(
          getChannel().newCall(METHOD_BATCH, getCallOptions()), responseObserver);
    }

    @Override
    public void get(Rxdb.GetMsg request,
        io.grpc.stub.StreamObserver<Rxdb.ValueMsg> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(METHOD_GET, getCallOptions()), request, responseObserver);
    }

    @Override
    public void delete(Rxdb.DeleteMsg request,
        io.grpc.stub.StreamObserver<Rxdb.BooleanMsg> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(METHOD_DELETE, getCallOptions()), request, responseObserver);
    }

    @Override
    public void scan(Rxdb.KeyRangeMsg request,
        io.grpc.stub.StreamObserver<Rxdb.KeyValueMsg> responseObserver) {
      // Each KeyValueMsg from the server is passed to onNext, followed by onCompleted or onError
      // when the stream ends.
      asyncServerStreamingCall(
          getChannel().newCall(METHOD_SCAN, getCallOptions()), request, responseObserver);
    }
  }

  public static class DatabaseServiceBlockingStub extends io.grpc.stub.AbstractStub<DatabaseServiceBlockingStub>
      implements DatabaseServiceBlockingClient {
    private DatabaseServiceBlockingStub(io.grpc.Channel channel) {
      super(channel);
    }

    private DatabaseServiceBlockingStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @Override
    protected DatabaseServiceBlockingStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      return new DatabaseServiceBlockingStub(channel, callOptions);
    }

    @Override
    public Rxdb.Empty put(Rxdb.PutMsg request) {
      // Blocks the calling thread until the response arrives; a failed call surfaces as a
      // StatusRuntimeException instead of a returned value.
      return blockingUnaryCall(
          getChannel(), METHOD_PUT, getCallOptions(), request);
    }

    @Override
    public Rxdb.ValueMsg get(Rxdb.GetMsg request) {
      return blockingUnaryCall(
          getChannel(), METHOD_GET, getCallOptions(), request);
    }

    @Override
    public Rxdb.BooleanMsg delete(Rxdb.DeleteMsg request) {
      return blockingUnaryCall(
          getChannel(), METHOD_DELETE, getCallOptions(), request);
    }

    @Override
    public java.util.Iterator<Rxdb.KeyValueMsg> scan(
        Rxdb.KeyRangeMsg request) {
      // The call starts immediately, but results are read lazily through the returned iterator.
      return blockingServerStreamingCall(
          getChannel(), METHOD_SCAN, getCallOptions(), request);
    }
  }

  public static class DatabaseServiceFutureStub extends io.grpc.stub.AbstractStub<DatabaseServiceFutureStub>
      implements DatabaseServiceFutureClient {
    private DatabaseServiceFutureStub(io.grpc.Channel channel) {
      super(channel);
    }

    private DatabaseServiceFutureStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @Override
    protected DatabaseServiceFutureStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      return new DatabaseServiceFutureStub(channel, callOptions);
    }

    @Override
    public com.google.common.util.concurrent.ListenableFuture<Rxdb.Empty> put(
        Rxdb.PutMsg request) {
      // Returns a ListenableFuture that completes with the response or fails with the call's
      // status; cancelling the future cancels the call.
      return futureUnaryCall(
          getChannel().newCall(METHOD_PUT, getCallOptions()), request);
    }

    @Override
    public com.google.common.util.concurrent.ListenableFuture<Rxdb.ValueMsg> get(
        Rxdb.GetMsg request) {
      return futureUnaryCall(
          getChannel().newCall(METHOD_GET, getCallOptions()), request);
    }

    @Override
    public com.google.common.util.concurrent.ListenableFuture<Rxdb.BooleanMsg> delete(
        Rxdb.DeleteMsg request) {
      return futureUnaryCall(
          getChannel().newCall(METHOD_DELETE, getCallOptions()), request);
    }
  }

  /**
   * These ids only select a branch inside MethodHandlers, so they must stay distinct; put, get,
   * delete and scan are handled by the request-taking invoke, while batch is handled by the
   * observer-only invoke.
   */
  private static final int METHODID_PUT = 0;
  private static final int METHODID_GET = 1;
  private static final int METHODID_DELETE = 2;
  private static final int METHODID_SCAN = 3;
  private static final int METHODID_BATCH = 4;

  /**
   * Implements all four ServerCalls method interfaces so that one class can be passed to any
   * adapter; the adapter chosen in bindService decides which invoke overload is called.
   */
  private static class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    /**
     * Every handler for one binding shares this implementation, so it receives concurrent calls
     * from all methods.
     */
    private final DatabaseService serviceImpl;
    private final int methodId;

    public MethodHandlers(DatabaseService serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // Only ids bound through asyncUnaryCall or asyncServerStreamingCall reach this method. The
      // unchecked casts hold because bindService pairs each id with matching type parameters; an
      // id missing from the switch throws AssertionError.
      switch (methodId) {
        case METHODID_PUT:
          serviceImpl.put((Rxdb.PutMsg) request,
              (io.grpc.stub.StreamObserver<Rxdb.Empty>) responseObserver);
          break;
        case METHODID_GET:
          serviceImpl.get((Rxdb.GetMsg) request,
              (io.grpc.stub.StreamObserver<Rxdb.ValueMsg>) responseObserver);
          break;
        case METHODID_DELETE:
          serviceImpl.delete((Rxdb.DeleteMsg) request,
              (io.grpc.stub.StreamObserver<Rxdb.BooleanMsg>) responseObserver);
          break;
        case METHODID_SCAN:
          serviceImpl.scan((Rxdb.KeyRangeMsg) request,
              (io.grpc.stub.StreamObserver<Rxdb.KeyValueMsg>) responseObserver);
          break;
        default:
          throw new AssertionError();
      }
    }

    @Override
    @SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // Only the client-streaming batch call reaches this overload; the observer returned by the
      // implementation receives each PutMsg the client sends.
      switch (methodId) {
        case METHODID_BATCH:
          return (io.grpc.stub.StreamObserver<Req>) serviceImpl.batch(
              (io.grpc.stub.StreamObserver<Rxdb.Empty>) responseObserver);
        default:
          throw new AssertionError();
      }
    }
  }

  /**
   * Each descriptor is registered with an adapter that must match its MethodType. For example,
   * METHOD_SCAN is SERVER_STREAMING, so it is paired with asyncServerStreamingCall and
   * METHODID_SCAN. A mismatched pairing would send calls to the wrong invoke overload and end in
   * AssertionError.
   */
  public static io.grpc.ServerServiceDefinition bindService(
      final DatabaseService serviceImpl) {
    return io.grpc.ServerServiceDefinition.builder(SERVICE_NAME)
        .addMethod(
          METHOD_PUT,
          asyncUnaryCall(
            new MethodHandlers<
              Rxdb.PutMsg,
              Rxdb.Empty>(
                serviceImpl, METHODID_PUT)))
        .addMethod(
          METHOD_BATCH,
          asyncClientStreamingCall(
            new MethodHandlers<
              Rxdb.PutMsg,
              Rxdb.Empty>(
                serviceImpl, METHODID_BATCH)))
        .addMethod(
          METHOD_GET,
          asyncUnaryCall(
            new MethodHandlers<
              Rxdb.GetMsg,
              Rxdb.ValueMsg>(
                serviceImpl, METHODID_GET)))
        .addMethod(
          METHOD_DELETE,
          asyncUnaryCall(
            new MethodHandlers<
              Rxdb.DeleteMsg,
              Rxdb.BooleanMsg>(
                serviceImpl, METHODID_DELETE)))
        .addMethod(
          METHOD_SCAN,
          asyncServerStreamingCall(
            new MethodHandlers<
              Rxdb.KeyRangeMsg,
              Rxdb.KeyValueMsg>(
                serviceImpl, METHODID_SCAN)))
        .build();
  }
}
