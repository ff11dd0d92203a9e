// Stand-in for the maker's native TSCommAPI library, which cannot be had: the native methods of
// com.welvotor.comm.api over the text protocol of ../shared/DESIGN.md, spoken by stubs/ts_device.py.
#include <jni.h>
#include <netdb.h>
#include <arpa/inet.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <unistd.h>
#include <algorithm>
#include <atomic>
#include <cerrno>
#include <cstring>
#include <deque>
#include <memory>
#include <mutex>
#include <string>
#include <thread>
#include <vector>
using namespace std;

#define F(R, C, M) extern "C" JNIEXPORT R JNICALL Java_com_welvotor_comm_api_##C##_##M(JNIEnv *e, jobject o
#define API "com/welvotor/comm/api/"
typedef vector<string> Row;

struct Param { string key, value; bool flexible; };
struct Step { int status; string text; vector<Param> params; };  // a request step's status is its type, its text the name
struct Req { deque<Step> steps; string user = "admin", password = "1234"; jobject in = 0, out = 0, seq = 0; };
struct Resp { int status; string message; deque<Step> steps; };
struct Sys
{
  long long id = 0;
  int fw[3] = {};
  string region, language, macs, type, info, method, local;
  int timeout = -1;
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

extern "C" JNIEXPORT jint JNI_OnLoad(JavaVM *v, void *)
{
  vm = v;
  return JNI_VERSION_1_6;
}

static jstring js(JNIEnv *e, const string &s) { return e->NewStringUTF(s.c_str()); }

static string cs(JNIEnv *e, jstring s)
{
  const char *c = e->GetStringUTFChars(s, 0);
  string r(c);
  e->ReleaseStringUTFChars(s, c);
  return r;
}

static jfieldID field(JNIEnv *e, jclass k, const char *f) { return e->GetFieldID(k, f, "Ljava/lang/String;"); }

static jmethodID method(JNIEnv *e, jobject o, const char *m, const char *sig) { return e->GetMethodID(e->GetObjectClass(o), m, sig); }

template <class T> static T *ptr(JNIEnv *e, jobject o, const char *f)
{
  void *p = 0;
  sscanf(cs(e, (jstring)e->GetObjectField(o, field(e, e->GetObjectClass(o), f))).c_str(), "%p", &p);
  return (T *)p;
}

static jobject wrap(JNIEnv *e, const char *c, const char *f, void *p)
{
  jclass k = e->FindClass((string(API) + c).c_str());
  jobject w = e->AllocObject(k);
  char b[32];
  snprintf(b, sizeof b, "%p", p);
  e->SetObjectField(w, field(e, k, f), js(e, b));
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
  jmethodID rd = method(e, in, "read", "([B)I");
  for (jint n; (n = e->CallIntMethod(in, rd, b)) > 0;)
  {
    r.resize(r.size() + n);
    e->GetByteArrayRegion(b, 0, n, (jbyte *)&r[r.size() - n]);
  }
  return r;
}

// ---- connections ----

static int dial(const Sys &s, string &err)
{
  addrinfo h{}, *r = 0, u{};
  sockaddr_un un{AF_UNIX};
  if (s.type == "USB")
  {
    strncpy(un.sun_path, s.info.c_str(), sizeof un.sun_path - 1);
    u.ai_family = AF_UNIX, u.ai_addr = (sockaddr *)&un, u.ai_addrlen = sizeof un;
  }
  else
  {
    size_t c = s.info.rfind(':');
    h.ai_socktype = SOCK_STREAM;
    if (int g = getaddrinfo(s.info.substr(0, c).c_str(), s.info.substr(c + 1).c_str(), &h, &r)) return err = gai_strerror(g), -1;
  }
  int fd = -1;
  for (addrinfo *p = r ? r : &u; p && fd < 0; p = p->ai_next)
  {
    fd = socket(p->ai_family, SOCK_STREAM, 0);
    timeval t{s.timeout / 1000, s.timeout % 1000 * 1000};
    if (s.timeout >= 0) setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &t, sizeof t), setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &t, sizeof t);
    if (connect(fd, p->ai_addr, p->ai_addrlen)) err = strerror(errno), close(fd), fd = -1;
  }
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

// ---- systems ----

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
  fire(e, s, "TSSystemConnectionStateEvent", "sSystem_Connection_State_Event", false);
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
  auto it = find_if(M.invalid.begin(), M.invalid.end(), [&](auto &p) { return p.first == info; });
  bool listed = it != M.invalid.end();
  if (reason ? listed && it->second == *reason : !listed) return;
  if (!reason) M.invalid.erase(it);
  else if (listed) it->second = *reason;
  else M.invalid.emplace_back(info, *reason);
  jobject ob = M.invalidObserver;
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
    sockaddr_in a{};
    socklen_t n = sizeof a;
    char b[INET_ADDRSTRLEN];
    if (!getsockname(fd, (sockaddr *)&a, &n) && a.sin_family == AF_INET)
      s->local = string(inet_ntop(AF_INET, &a.sin_addr, b, sizeof b)) + ":" + to_string(ntohs(a.sin_port));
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
    const char *types[] = {"USB", "IP"}, *keys[] = {"tscomm.usb", "tscomm.ip"};
    jclass k = e->FindClass("java/lang/System");
    jmethodID get = e->GetStaticMethodID(k, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    while (M.generation == g)
    {
      e->PushLocalFrame(64);
      for (int i = 0; i < 2; i++)
      {
        jstring v = (jstring)e->CallStaticObjectMethod(k, get, js(e, keys[i]));
        string list = v && methods & (1 << i) ? cs(e, v) + "," : "";
        for (size_t a = 0, b; (b = list.find(',', a)) != string::npos; a = b + 1)
        {
          string info = list.substr(a, b - a);
          unique_lock<mutex> l(mu);
          bool listed = any_of(M.systems.begin(), M.systems.end(), [&](auto &s) { return s->info == info; });
          l.unlock();
          if (!info.empty() && !listed) detect(e, types[i], info, types[i], 1000);
        }
      }
      e->PopLocalFrame(0);
      this_thread::sleep_for(chrono::milliseconds(200));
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
  for (auto &s : M.systems) printf("%lld\t%s\t%s\t%d\n", s->id, s->type.c_str(), s->info.c_str(), (int)s->connected);
  fflush(stdout);
}

F(void, TSSystemsManager, convertFile), jobject in, jstring path)
{
  string data = slurp(e, in), p = cs(e, path);
  FILE *f = fopen(p.c_str(), "wb");
  if (!f) e->ThrowNew(e->FindClass("java/lang/RuntimeException"), ("Cannot write " + p).c_str());
  else fwrite(data.data(), 1, data.size(), f), fclose(f);
}

#define SYS(R, M, x) F(R, TSSystem, M)) { return x; }
SYS(jint, getFWMajorVersion, sys(e, o)->fw[0])
SYS(jint, getFWMinorVersion, sys(e, o)->fw[1])
SYS(jint, getFWBuild, sys(e, o)->fw[2])
SYS(jstring, getFWRegion, js(e, sys(e, o)->region))
SYS(jstring, getFWLanguage, js(e, sys(e, o)->language))
SYS(jstring, getMacAddresses, js(e, sys(e, o)->macs))
SYS(jboolean, isConnected, sys(e, o)->connected)
SYS(jstring, getConnectionType, js(e, sys(e, o)->type))
SYS(jstring, getDiscoveryMethod, js(e, sys(e, o)->method))
SYS(jstring, getConnectionInfo, js(e, sys(e, o)->info))
SYS(jlong, getSystemID, sys(e, o)->id)
SYS(jstring, getConnectionLocalPointInformation, js(e, sys(e, o)->local))

F(void, TSSystem, release)) { delete ptr<SysP>(e, o, "sSysObj"); }

F(void, TSSystem, disconnectSystem)) { drop(e, sys(e, o)); }

F(void, TSSystem, setSystemObserver), jobject ob)
{
  SysP s = sys(e, o);
  ref(e, s->observer, ob);
  fire(e, s, "TSSystemConnectionStateEvent", "sSystem_Connection_State_Event", (bool)s->connected);
  fire(e, s, "TSSystemConnectionTypeEvent", "sSystem_Connection_Type_Event", s->type);
  fire(e, s, "TSSystemConnectionInfoEvent", "sSystem_Connection_Info_Event", s->info);
  fire(e, s, "TSSystemConnectionDiscoveryMethodEvent", "sSystem_Connection_Discovery_Method_Event", s->method);
}

#define EVENT(C, f, G, R, T, x) \
  F(R, C, G)) { T &v = *ptr<T>(e, o, #f); return x; } \
  F(void, C, release)) { delete ptr<T>(e, o, #f); }
EVENT(TSSystemConnectionStateEvent, sSystem_Connection_State_Event, getConnectionState, jboolean, bool, v)
EVENT(TSSystemConnectionTypeEvent, sSystem_Connection_Type_Event, getConnectionType, jstring, string, js(e, v))
EVENT(TSSystemConnectionInfoEvent, sSystem_Connection_Info_Event, getConnectionInfo, jstring, string, js(e, v))
EVENT(TSSystemConnectionDiscoveryMethodEvent, sSystem_Connection_Discovery_Method_Event, getDiscoveryMethod, jstring, string, js(e, v))
