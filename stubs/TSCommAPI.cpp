// Stand-in for the maker's native TSCommAPI library, which cannot be had: the native methods of
// com.welvotor.comm.api over the text protocol of ../shared/DESIGN.md, spoken by stubs/ts_device.py.
#include <jni.h>
#include <netdb.h>
#include <sys/un.h>
#include <unistd.h>
#include <algorithm>
#include <atomic>
#include <cstring>
#include <deque>
#include <memory>
#include <mutex>
#include <thread>
#include <vector>
using namespace std;

#define F(R, C, M) extern "C" JNIEXPORT R JNICALL Java_com_welvotor_comm_api_##C##_##M(JNIEnv *e, jobject o
#define API "com/welvotor/comm/api/"
#define FIELD(f) "sSystem_Connection_" #f "_Event"
#define EV(C, f) "TSSystemConnection" #C "Event", FIELD(f)
typedef vector<string> Row;

struct Param { string key, value; bool flexible; };
struct Step { int status; string text; vector<Param> params; };  // in a request: the type and the name
struct Req { deque<Step> steps; string user = "admin", password = "1234"; jobject in = 0, out = 0, seq = 0; };
struct Resp { int status; string message; deque<Step> steps; };
struct Sys
{
  jlong id = 0;
  int fw[3] = {}, timeout = -1;
  string region, language, macs, type, info, method, local;
  atomic<bool> connected{true}, busy{false};
  jobject observer = 0;
};
typedef shared_ptr<Sys> SysP;

static JavaVM *vm;
static mutex mu;
static struct Manager
{
  vector<SysP> systems;
  vector<pair<string, string>> invalid;
  jobject observer = 0, invalidObserver = 0;
  atomic<int> generation{0};
} M;

extern "C" JNIEXPORT jint JNI_OnLoad(JavaVM *v, void *) { return vm = v, JNI_VERSION_1_6; }

static jstring js(JNIEnv *e, const string &s) { return e->NewStringUTF(s.c_str()); }

static string cs(JNIEnv *e, jstring s)
{
  const char *c = e->GetStringUTFChars(s, 0);
  string r(c);
  return e->ReleaseStringUTFChars(s, c), r;
}

static jmethodID method(JNIEnv *e, jobject o, const char *m, const char *sig) { return e->GetMethodID(e->GetObjectClass(o), m, sig); }

template <class T> static T *ptr(JNIEnv *e, jobject o, const char *f)
{
  void *p = 0;
  sscanf(cs(e, (jstring)e->GetObjectField(o, e->GetFieldID(e->GetObjectClass(o), f, "Ljava/lang/String;"))).c_str(), "%p", &p);
  return (T *)p;
}

static jobject wrap(JNIEnv *e, const char *c, const char *f, void *p)
{
  jclass k = e->FindClass((string(API) + c).c_str());
  jobject w = e->AllocObject(k);
  char b[32];
  snprintf(b, sizeof b, "%p", p);
  e->SetObjectField(w, e->GetFieldID(k, f, "Ljava/lang/String;"), js(e, b));
  return w;
}

static void ref(JNIEnv *e, jobject &slot, jobject v)
{
  if (slot) e->DeleteGlobalRef(slot);
  slot = v ? e->NewGlobalRef(v) : 0;
}

template <class Fn> static void spawn(Fn f)
{
  thread([f] {
    JNIEnv *e;
    vm->AttachCurrentThreadAsDaemon((void **)&e, 0);
    f(e);
    vm->DetachCurrentThread();
  }).detach();
}

static string slurp(JNIEnv *e, jobject in)
{
  string r;
  jbyteArray b = e->NewByteArray(65536);
  jmethodID read = method(e, in, "read", "([B)I");
  for (jint n; (n = e->CallIntMethod(in, read, b)) > 0;)
  {
    r.resize(r.size() + n);
    e->GetByteArrayRegion(b, 0, n, (jbyte *)&r[r.size() - n]);
  }
  return r;
}

static int dial(const Sys &s, string &err)
{
  sockaddr_un un{AF_UNIX};
  addrinfo h{0, AF_INET, SOCK_STREAM}, *r = 0, u{0, AF_UNIX, 0, 0, sizeof un, (sockaddr *)&un};
  size_t c = s.info.rfind(':');
  if (s.type == "USB") strncpy(un.sun_path, s.info.c_str(), sizeof un.sun_path - 1);
  else if (int g = getaddrinfo(s.info.substr(0, c).c_str(), s.info.substr(c + 1).c_str(), &h, &r)) return err = gai_strerror(g), -1;
  addrinfo &a = r ? *r : u;
  int fd = socket(a.ai_family, SOCK_STREAM, 0);
  timeval t{s.timeout / 1000, s.timeout % 1000 * 1000};
  if (s.timeout >= 0) setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &t, sizeof t), setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &t, sizeof t);
  if (connect(fd, a.ai_addr, a.ai_addrlen)) err = strerror(errno), close(fd), fd = -1;
  if (r) freeaddrinfo(r);
  return fd;
}

static bool readAll(int fd, char *p, size_t n)
{
  ssize_t r = 1;
  while (n && (r = recv(fd, p, n, 0)) > 0) p += r, n -= r;
  if (!r) errno = ECONNRESET;
  return !n;
}

static bool readRow(int fd, Row &f)
{
  f.assign(1, "");
  for (char c; readAll(fd, &c, 1);)
    if (c == '\n') return true;
    else if (c == '\t') f.emplace_back();
    else f.back() += c;
  return false;
}

static SysP &sys(JNIEnv *e, jobject o) { return *ptr<SysP>(e, o, "sSysObj"); }
static jobject wrapSys(JNIEnv *e, const SysP &s) { return wrap(e, "TSSystem", "sSysObj", new SysP(s)); }

template <class T> static void fire(JNIEnv *e, const SysP &s, const char *c, const char *f, T v)
{
  if (s->observer)
    e->CallVoidMethod(s->observer, method(e, s->observer, "onSystemEvent", "(L" API "TSSystem;L" API "TSSystemEvent;)V"), wrapSys(e, s),
                      wrap(e, c, f, new T(v)));
}

static void drop(JNIEnv *e, const SysP &s)
{
  {
    lock_guard<mutex> l(mu);
    s->connected = false;
    M.systems.erase(remove(M.systems.begin(), M.systems.end(), s), M.systems.end());
  }
  fire(e, s, EV(State, State), false);
}

static jobjectArray points(JNIEnv *e)
{
  lock_guard<mutex> l(mu);
  jclass k = e->FindClass(API "InvalidConnectionPoint");
  jmethodID init = e->GetMethodID(k, "<init>", "(Ljava/lang/String;Ljava/lang/String;)V");
  jobjectArray a = e->NewObjectArray(M.invalid.size(), k, 0);
  for (size_t i = 0; i < M.invalid.size(); i++)
    e->SetObjectArrayElement(a, i, e->NewObject(k, init, js(e, M.invalid[i].first), js(e, M.invalid[i].second)));
  return a;
}

static void mark(JNIEnv *e, const string &info, const string *reason)
{
  unique_lock<mutex> l(mu);
  auto old = M.invalid;
  M.invalid.erase(remove_if(M.invalid.begin(), M.invalid.end(), [&](auto &p) { return p.first == info; }), M.invalid.end());
  if (reason) M.invalid.emplace_back(info, *reason);
  jobject ob = is_permutation(old.begin(), old.end(), M.invalid.begin(), M.invalid.end()) ? 0 : M.invalidObserver;
  l.unlock();
  if (ob) e->CallVoidMethod(ob, method(e, ob, "onInvalidConnectionPointsChanged", "([L" API "InvalidConnectionPoint;)V"), points(e));
}

static SysP detect(JNIEnv *e, const string &type, const string &info, const string &how, int timeout)
{
  auto s = make_shared<Sys>();
  s->type = type, s->info = info, s->method = how, s->timeout = timeout;
  string err = "No system answered";
  Row h;
  int fd = dial(*s, err);
  bool ok = fd >= 0 && readRow(fd, h) && h.size() >= 5;
  if (ok)
  {
    s->id = strtoll(h[0].c_str(), 0, 10);
    sscanf(h[1].c_str(), "%d.%d.%d", &s->fw[0], &s->fw[1], &s->fw[2]);
    s->region = h[2], s->language = h[3], s->macs = h[4];
    sockaddr_storage a;
    socklen_t n = sizeof a;
    char host[NI_MAXHOST], port[NI_MAXSERV];
    if (type == "IP" && !getsockname(fd, (sockaddr *)&a, &n) &&
        !getnameinfo((sockaddr *)&a, n, host, sizeof host, port, sizeof port, NI_NUMERICHOST | NI_NUMERICSERV))
      s->local = string(host) + ":" + port;
  }
  if (fd >= 0) close(fd);
  mark(e, info, ok ? 0 : &err);
  if (!ok) return 0;
  unique_lock<mutex> l(mu);
  for (auto &x : M.systems)
    if (x->id == s->id) return x;
  M.systems.push_back(s);
  jobject ob = M.observer;
  l.unlock();
  if (ob) e->CallVoidMethod(ob, method(e, ob, "onSystemDetected", "(L" API "TSSystem;)V"), wrapSys(e, s));
  return s;
}

F(jobject, TSSystemsManager, getSystemsManager))
{
  static jobject m = e->NewGlobalRef(wrap(e, "TSSystemsManager", "sSys_Manager_Obj", &M));
  return m;
}

F(jstring, TSSystemsManager, getVersionString)) { return js(e, "TSCommAPI stand-in " TS_VERSION); }

F(jobject, TSSystemsManager, explicitDetect), jstring host, jint port, jint timeout)
{
  SysP s = detect(e, "IP", cs(e, host) + ":" + to_string(port), "Explicit", timeout);
  return s ? wrapSys(e, s) : 0;
}

F(void, TSSystemsManager, autoDetectStart), jint methods)
{
  int g = ++M.generation;
  spawn([g, methods](JNIEnv *e) {
    jclass k = e->FindClass("java/lang/System");
    jmethodID get = e->GetStaticMethodID(k, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    for (; M.generation == g; this_thread::sleep_for(chrono::milliseconds(200)))
      for (int i = 0; i < 2; i++)
      {
        const char *type = i ? "IP" : "USB";
        e->PushLocalFrame(16);
        jstring v = (jstring)e->CallStaticObjectMethod(k, get, js(e, i ? "tscomm.ip" : "tscomm.usb"));
        string list = v && methods & (1 << i) ? cs(e, v) + "," : "";
        for (size_t a = 0, b; (b = list.find(',', a)) != string::npos; a = b + 1)
        {
          string info = list.substr(a, b - a);
          unique_lock<mutex> l(mu);
          bool listed = any_of(M.systems.begin(), M.systems.end(), [&](auto &s) { return s->info == info; });
          l.unlock();
          if (!info.empty() && !listed) detect(e, type, info, type, 1000);
        }
        e->PopLocalFrame(0);
      }
  });
}

F(void, TSSystemsManager, autoDetectStop)) { ++M.generation; }
F(void, TSSystemsManager, setObserver), jobject ob) { ref(e, M.observer, ob); }
F(void, TSSystemsManager, setInvalidConnectionPointsListObserver), jobject ob) { ref(e, M.invalidObserver, ob); }
F(jobjectArray, TSSystemsManager, getInvalidConnectionPoints)) { return points(e); }

F(void, TSSystemsManager, Debug_1PrintCurrentItemList))
{
  lock_guard<mutex> l(mu);
  for (auto &s : M.systems) printf("%ld\t%s\t%s\t%d\n", (long)s->id, s->type.c_str(), s->info.c_str(), (int)s->connected);
  fflush(stdout);
}

F(void, TSSystemsManager, convertFile), jobject in, jstring path)
{
  string data = slurp(e, in), p = cs(e, path);
  FILE *f = fopen(p.c_str(), "wb");
  if (!f) e->ThrowNew(e->FindClass("java/lang/RuntimeException"), ("Cannot write " + p).c_str());
  else fwrite(data.data(), 1, data.size(), f), fclose(f);
}

#define SYS(R, M, x) F(R, TSSystem, M)) { Sys &s = *sys(e, o); return x; }
#define SYS_STRING(M, x) SYS(jstring, M, js(e, s.x))
SYS(jint, getFWMajorVersion, s.fw[0])
SYS(jint, getFWMinorVersion, s.fw[1])
SYS(jint, getFWBuild, s.fw[2])
SYS_STRING(getFWRegion, region)
SYS_STRING(getFWLanguage, language)
SYS_STRING(getMacAddresses, macs)
SYS(jboolean, isConnected, s.connected)
SYS_STRING(getConnectionType, type)
SYS_STRING(getDiscoveryMethod, method)
SYS_STRING(getConnectionInfo, info)
SYS(jlong, getSystemID, s.id)
SYS_STRING(getConnectionLocalPointInformation, local)

F(void, TSSystem, release)) { delete ptr<SysP>(e, o, "sSysObj"); }
F(void, TSSystem, disconnectSystem)) { drop(e, sys(e, o)); }

F(void, TSSystem, setSystemObserver), jobject ob)
{
  SysP s = sys(e, o);
  ref(e, s->observer, ob);
  fire(e, s, EV(State, State), (bool)s->connected);
  fire(e, s, EV(Type, Type), s->type);
  fire(e, s, EV(Info, Info), s->info);
  fire(e, s, EV(DiscoveryMethod, Discovery_Method), s->method);
}

#define EVENT(C, f, G, R, T, x) \
  F(R, TSSystemConnection##C##Event, G)) { T &v = *ptr<T>(e, o, FIELD(f)); return x; } \
  F(void, TSSystemConnection##C##Event, release)) { delete ptr<T>(e, o, FIELD(f)); }
EVENT(State, State, getConnectionState, jboolean, bool, v)
EVENT(Type, Type, getConnectionType, jstring, string, js(e, v))
EVENT(Info, Info, getConnectionInfo, jstring, string, js(e, v))
EVENT(DiscoveryMethod, Discovery_Method, getDiscoveryMethod, jstring, string, js(e, v))

static Req *req(JNIEnv *e, jobject o) { return ptr<Req>(e, o, "sReqObj"); }
F(jobject, TSRequest, createRequest)) { return wrap(e, "TSRequest", "sReqObj", new Req); }

F(jobject, TSRequest, addRequestStep), jint type, jstring name)
{
  auto &d = req(e, o)->steps;
  d.push_back({type, cs(e, name)});
  return wrap(e, "TSRequestStep", "sReqStepObj", &d.back());
}

F(void, TSRequest, setUploadInputStream), jobject v) { ref(e, req(e, o)->in, v); }
F(void, TSRequest, setDownloadOutputStream), jobject v) { ref(e, req(e, o)->out, v); }
F(void, TSRequest, setSequenceObserver), jobject v) { ref(e, req(e, o)->seq, v); }
F(void, TSRequest, setUser), jstring v) { req(e, o)->user = cs(e, v); }
F(void, TSRequest, setPassword), jstring v) { req(e, o)->password = cs(e, v); }

F(void, TSRequest, release))
{
  Req *q = req(e, o);
  ref(e, q->in, 0), ref(e, q->out, 0), ref(e, q->seq, 0);
  delete q;
}

F(jobject, TSRequestStep, addParameter), jstring k, jstring v, jboolean flexible)
{
  auto &ps = ptr<Step>(e, o, "sReqStepObj")->params;
  string key = cs(e, k);
  auto it = find_if(ps.begin(), ps.end(), [&](Param &p) { return p.key == key; });
  if (it == ps.end()) it = ps.insert(ps.end(), {key});
  it->value = cs(e, v), it->flexible = flexible;
  return o;
}

static Resp *resp(JNIEnv *e, jobject o) { return ptr<Resp>(e, o, "sRespObj"); }
static jobject wrapResp(JNIEnv *e, Resp *r) { return wrap(e, "TSResponse", "sRespObj", r); }
F(jint, TSResponse, getStatus)) { return resp(e, o)->status; }
F(jstring, TSResponse, getStatusMessage)) { return js(e, resp(e, o)->message); }
F(jint, TSResponse, getStepCount)) { return resp(e, o)->steps.size(); }
F(jobject, TSResponse, getStep), jint i) { return wrap(e, "TSResponseStep", "sRespStepObj", &resp(e, o)->steps.at(i)); }
F(void, TSResponse, release)) { delete resp(e, o); }

static Step &step(JNIEnv *e, jobject o) { return *ptr<Step>(e, o, "sRespStepObj"); }
F(jint, TSResponseStep, getStatus)) { return step(e, o).status; }
F(jstring, TSResponseStep, getStatusMessage)) { return js(e, step(e, o).text); }
F(jint, TSResponseStep, getParameterCount)) { return step(e, o).params.size(); }

F(jstring, TSResponseStep, getParameterName), jint i)
{
  auto &ps = step(e, o).params;
  return js(e, i >= 0 && i < (jint)ps.size() ? ps[i].key : "");
}

F(jstring, TSResponseStep, getParameterValue), jstring name)
{
  string k = cs(e, name);
  for (auto &p : step(e, o).params)
    if (p.key == k) return js(e, p.value);
  return js(e, "");
}

static Resp *run(JNIEnv *e, const SysP &s, Req *q)
{
  if (!s->connected) return new Resp{5, "System is disconnected"};
  string data = q->in ? slurp(e, q->in) : "", err;
  string w = q->user + '\t' + q->password + '\t' + to_string(q->steps.size()) + '\t' + to_string(data.size()) + '\n';
  for (auto &st : q->steps)
  {
    w += to_string(st.status) + '\t' + st.text + '\t' + to_string(st.params.size()) + '\n';
    for (auto &p : st.params) w += p.key + '\t' + p.value + '\t' + (p.flexible ? "1\n" : "0\n");
  }
  w += data;
  int fd = dial(*s, err);
  if (fd < 0) return drop(e, s), new Resp{3, err};
  Resp *r = 0;
  try
  {
    auto row = [&](size_t n) { Row f; if (!readRow(fd, f) || f.size() < n) throw 0; return f; };
    row(5);
    if (send(fd, w.data(), w.size(), MSG_NOSIGNAL) != (ssize_t)w.size()) throw 0;
    while (!r)
    {
      Row f = row(4);
      unique_ptr<Resp> x(new Resp{stoi(f[0]), f[3]});
      for (int i = stoi(f[1]); i-- > 0;)
      {
        Row g = row(3);
        x->steps.push_back({stoi(g[0]), g[2]});
        for (int j = stoi(g[1]); j-- > 0; x->steps.back().params.push_back({g[0], g[1]})) g = row(2);
      }
      string d(stoul(f[2]), 0);
      if (!readAll(fd, &d[0], d.size())) throw 0;
      if (q->out && d.size())
      {
        jbyteArray b = e->NewByteArray(d.size());
        e->SetByteArrayRegion(b, 0, d.size(), (jbyte *)d.data());
        e->CallVoidMethod(q->out, method(e, q->out, "write", "([B)V"), b);
      }
      if (x->status != 1) r = x.release();
      else if (q->seq) e->CallVoidMethod(q->seq, method(e, q->seq, "onSequenceProgress", "(L" API "TSResponse;)V"), wrapResp(e, x.release()));
    }
  }
  catch (...)
  {
    r = errno == EAGAIN ? new Resp{4, strerror(ETIMEDOUT)} : new Resp{3, strerror(errno)};
  }
  close(fd);
  return r;
}

F(jobject, TSSystem, sendRequestSynchronous), jobject q) { return wrapResp(e, run(e, sys(e, o), req(e, q))); }

F(void, TSSystem, sendRequest), jobject q, jobject ob)
{
  SysP s = sys(e, o);
  jmethodID done = method(e, ob, "onRequestCompleted", "(L" API "TSResponse;)V");
  if (s->busy.exchange(true)) return e->CallVoidMethod(ob, done, wrapResp(e, new Resp{3, "A request is already in progress"}));
  jobject gq = e->NewGlobalRef(q), gob = e->NewGlobalRef(ob);
  spawn([=](JNIEnv *e) {
    Resp *r = run(e, s, req(e, gq));
    s->busy = false;
    e->CallVoidMethod(gob, done, wrapResp(e, r));
    e->DeleteGlobalRef(gq), e->DeleteGlobalRef(gob);
  });
}
