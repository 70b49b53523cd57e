/*
 * A Subscriber that hands each value, error, completion, start and producer on to a wrapped
 * TestSubscriber, where what arrived can be inspected. create passes localQueueSize to the
 * TestSubscriber as its initial request and adds it to this subscriber's subscriptions, so
 * unsubscribing the outer one also unsubscribes the inner one.
 */
package app.rx;

import rx.Observer;
import rx.Producer;
import rx.Subscriber;
import rx.observers.TestSubscriber;

/**
 * A {@link Subscriber} that forwards all received values, errors and other calls to a single wrapped subscriber.
 */
public class SubjectSubscriber<T> extends Subscriber<T> implements Observer<T> {

  private final TestSubscriber<T> subject;

  public SubjectSubscriber(TestSubscriber<T> subject) {
    this.subject = subject;
  }

  public static <T> SubjectSubscriber<T> create(long localQueueSize) {
    TestSubscriber<T> s = new TestSubscriber<>(localQueueSize);
    SubjectSubscriber<T> subscriber = new SubjectSubscriber<>(s);
    subscriber.add(s);
    return subscriber;
  }

  @Override public void onCompleted() {
    subject.onCompleted();
  }

  @Override public void onError(Throwable e) {
    subject.onError(e);
  }

  @Override public void onNext(T t) {
    subject.onNext(t);
  }

  @Override public void onStart() {
    subject.onStart();
  }

  @Override public void setProducer(Producer p) {
    subject.setProducer(p);
  }

  @Override public String toString() {
    return subject.toString();
  }
}
