"""Small stand-in for the app's PHP back end, for local runs and tries.

Serves the ten api/*.php paths of src/main/java/com/pritera/shcccd/ApiService.kt on 127.0.0.1.
Data is kept in memory, seeded from seed.json next to this file; nothing is written back.
Usage: python3 stubs/server.py [PORT]   (default 8080)
"""
import datetime
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

# Student JSON keys: non-null strings, ints, nullable
S = 'ic_no name_en dob gender address hp_no curr_class bt_date cf_date fc_date'.split()
I = 'q1_deductions q2_deductions q3_deductions q4_deductions is_bt is_cf is_fc'.split()
N = ('student_photo name_chi status q1_marks q2_marks q3_marks q4_marks bt_cert fc_cert cf_cert '
     'father_name_en father_name_chi father_ic_no father_hp_no father_religion mother_name_en '
     'mother_name_chi mother_ic_no mother_hp_no mother_religion guardian_name_en guardian_name_chi '
     'guardian_hp_no guardian_religion guardian_relationship').split()
# RegistrationRequest key -> Student key (others keep their name)
MAP = {'is_baptised': 'is_bt', 'baptism_date': 'bt_date', 'first_communion_date': 'fc_date',
       'is_confirmed': 'is_cf', 'confirmation_date': 'cf_date', 'student_photo_base64': 'student_photo',
       'baptism_cert_base64': 'bt_cert', 'first_communion_cert_base64': 'fc_cert',
       'confirmation_cert_base64': 'cf_cert', 'relationship': 'guardian_relationship'}
for p in ('father', 'mother', 'guardian'):
    MAP.update({p + '_name': p + '_name_en', p + '_ic': p + '_ic_no', p + '_phone': p + '_hp_no'})

DB = json.load(open((__file__.rpartition('/')[0] or '.') + '/seed.json', encoding='utf-8'))
ATT = {}  # (event_id, class_id, ic_no) -> attendance status


def full(s):
    d = dict.fromkeys(N)
    d.update({k: '' for k in S}, **{k: 0 for k in I}, history=[], course_id=None)
    d.update(s)
    return d


STUDENTS = [full(s) for s in DB['students']]


def ok(**kw):
    return 200, dict(status='success', **kw)


def err(code, msg):
    return code, {'status': 'error', 'message': msg}


def norm(ic):
    return str(ic or '').replace('-', '').strip()


def student(ic):
    return next((s for s in STUDENTS if norm(s['ic_no']) == norm(ic)), None)


def cls(cid):
    return next((c for c in DB['classes'] if c['class_id'] == str(cid)), None)


def ic_info(ic):
    """dob and gender from a YYMMDD-PB-###G IC."""
    d = norm(ic)
    if len(d) != 12 or not d.isdigit():
        return '', ''
    y = int(d[:2])
    y += 1900 if y > datetime.date.today().year % 100 else 2000
    return '%d-%s-%s' % (y, d[2:4], d[4:6]), 'M' if int(d[-1]) % 2 else 'F'


def login(d):
    t = next((t for t in DB['teachers']
              if t['username'] == d.get('username') and t['password'] == d.get('password')), None)
    if not t:
        return err(401, 'Invalid username or password')
    return ok(message='Login successful', name=t['name'], userId=t['ic_no'])


def register(d):
    for f in ('ic_no', 'name_en', 'address', 'hp_no'):
        if not str(d.get(f) or '').strip():
            return err(400, f + ' is required')
    if student(d['ic_no']):
        return err(409, 'IC number already registered')
    s = {MAP.get(k, k): v for k, v in d.items() if v is not None}
    s = full({k: v for k, v in s.items() if k in S + I + N + ['course_id']})
    for k in ('is_bt', 'is_fc', 'is_cf'):
        s[k] = int(bool(s[k]))
    c = s['course_id']
    k = next((x for x in DB['classes'] if x['course_id'] == str(c)), None)
    co = next((x for x in DB['courses'] if str(x['course_id']) == str(c)), {})
    s['curr_class'] = k['class_name'] if k else co.get('desc1', '')
    s['dob'], s['gender'] = ic_info(s['ic_no'])
    STUDENTS.append(s)
    return ok(message='Student registered successfully')


def search(q):
    t = q.get('query', '').lower()
    r = [s for s in STUDENTS if any(t in (s[k] or '').lower() for k in ('name_en', 'name_chi', 'ic_no'))]
    return (200, r) if r else err(404, 'No student found')


def by_class(q):
    c, ev = cls(q.get('class_id', '')), q.get('event_id', '')
    if not c:
        return err(404, 'Class not found')
    return ok(students=[dict(s, status=ATT.get((ev, c['class_id'], s['ic_no'])) if ev else None)
                        for s in STUDENTS if str(s['course_id']) == c['course_id']])


def teacher_courses(q):
    return ok(courses=[{k: c[k] for k in ('class_id', 'course_id', 'class_name')}
                       for c in DB['classes'] if c['teacher_ic'] == q.get('ic_no')])


def attendance(d):
    for a in d.get('attendance_list') or []:
        ATT[(str(d['event_id']), str(d['class_id']), a['ic_no'])] = a['status']
    return ok(message='Attendance saved successfully')


def assessment(d):
    s = student(d.get('ic_no'))
    if not s:
        return err(404, 'Student not found')
    for i in '1234':
        s['q%s_marks' % i] = d.get('q' + i)
    return ok(message='Assessment saved successfully')


def misconduct(d):
    if not str(d.get('description') or '').strip():
        return err(400, 'description is required')
    s = student(d.get('student_ic'))
    if not s:
        return err(404, 'Student not found')
    t, p = datetime.date.today(), int(d['points'])
    s['history'].append({'date': t.isoformat(), 'description': d['description'], 'points': p,
                         'teacher_ic': d.get('teacher_ic')})
    s['q%d_deductions' % ((t.month - 1) // 3 + 1)] += p
    return ok(message='Record saved successfully')


GET = {'search_student': search, 'get_students_by_class': by_class,
       'get_course_by_teacher': teacher_courses, 'get_courses': lambda q: ok(courses=DB['courses']),
       'get_class_date': lambda q: ok(dates=DB['dates'])}
POST = {'login': login, 'register_student': register, 'save_attendance': attendance,
        'save_assessment': assessment, 'save_misconduct': misconduct}


class Handler(BaseHTTPRequestHandler):
    def answer(self, routes, post):
        u = urlparse(self.path)
        p = u.path.strip('/')
        f = routes.get(p[4:-4]) if p.startswith('api/') and p.endswith('.php') else None
        try:
            if not f:
                code, obj = err(404, 'Not found')
            elif post:
                n = int(self.headers.get('Content-Length') or 0)
                code, obj = f(json.loads(self.rfile.read(n) or b'{}'))
            else:
                code, obj = f({k: v[0] for k, v in parse_qs(u.query).items()})
        except Exception as e:
            code, obj = err(400, 'Bad request: %r' % e)
        b = json.dumps(obj, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header('Content-Type', 'application/json; charset=utf-8')
        self.send_header('Content-Length', str(len(b)))
        self.end_headers()
        self.wfile.write(b)

    def do_GET(self):
        self.answer(GET, False)

    def do_POST(self):
        self.answer(POST, True)


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    print('Serving on http://127.0.0.1:%d/' % port, flush=True)
    ThreadingHTTPServer(('127.0.0.1', port), Handler).serve_forever()
