// Stand-in for the maker's native TSCommAPI library, which cannot be had: the native methods of
// com.welvotor.comm.api over the text protocol of ../shared/DESIGN.md, spoken by stubs/ts_device.py.
#include <jni.h>
#include <string>
using namespace std;

#define F(R, C, M) extern "C" JNIEXPORT R JNICALL Java_com_welvotor_comm_api_##C##_##M(JNIEnv *e, jobject o

static struct Manager
{
} M;

static jstring js(JNIEnv *e, const string &s) { return e->NewStringUTF(s.c_str()); }

static jobject wrap(JNIEnv *e, const char *c, const char *f, void *p)
{
  jclass k = e->FindClass((string("com/welvotor/comm/api/") + c).c_str());
  jobject w = e->AllocObject(k);
  char b[32];
  snprintf(b, sizeof b, "%p", p);
  e->SetObjectField(w, e->GetFieldID(k, f, "Ljava/lang/String;"), js(e, b));
  return w;
}

F(jobject, TSSystemsManager, getSystemsManager))
{
  static jobject m = e->NewGlobalRef(wrap(e, "TSSystemsManager", "sSys_Manager_Obj", &M));
  return m;
}

F(jstring, TSSystemsManager, getVersionString)) { return js(e, "TSCommAPI stand-in " TS_VERSION); }
