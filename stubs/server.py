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
STRING_KEYS = 'ic_no name_en dob gender address hp_no curr_class bt_date cf_date fc_date'.split()
INT_KEYS = 'q1_deductions q2_deductions q3_deductions q4_deductions is_bt is_cf is_fc'.split()
NULLABLE_KEYS = ('student_photo name_chi status q1_marks q2_marks q3_marks q4_marks bt_cert fc_cert cf_cert '
                 'father_name_en father_name_chi father_ic_no father_hp_no father_religion mother_name_en '
                 'mother_name_chi mother_ic_no mother_hp_no mother_religion guardian_name_en guardian_name_chi '
                 'guardian_hp_no guardian_religion guardian_relationship').split()
# RegistrationRequest key -> Student key (others keep their name)
REQUEST_TO_STUDENT_KEY = {'is_baptised': 'is_bt', 'baptism_date': 'bt_date', 'first_communion_date': 'fc_date',
       'is_confirmed': 'is_cf', 'confirmation_date': 'cf_date', 'student_photo_base64': 'student_photo',
       'baptism_cert_base64': 'bt_cert', 'first_communion_cert_base64': 'fc_cert',
       'confirmation_cert_base64': 'cf_cert', 'relationship': 'guardian_relationship'}
for person in ('father', 'mother', 'guardian'):
    REQUEST_TO_STUDENT_KEY.update({person + '_name': person + '_name_en', person + '_ic': person + '_ic_no', person + '_phone': person + '_hp_no'})

DB = json.load(open((__file__.rpartition('/')[0] or '.') + '/seed.json', encoding='utf-8'))
ATT = {}  # (event_id, class_id, ic_no) -> attendance status


def full(fields):
    row = dict.fromkeys(NULLABLE_KEYS)
    row.update({k: '' for k in STRING_KEYS}, **{k: 0 for k in INT_KEYS}, history=[], course_id=None)
    row.update(fields)
    return row


STUDENTS = [full(s) for s in DB['students']]


def ok(**kw):
    return 200, dict(status='success', **kw)


def err(code, message):
    return code, {'status': 'error', 'message': message}


def norm(ic):
    return str(ic or '').replace('-', '').strip()


def student(ic):
    return next((s for s in STUDENTS if norm(s['ic_no']) == norm(ic)), None)


def school_class(class_id):
    return next((c for c in DB['classes'] if c['class_id'] == str(class_id)), None)


def ic_info(ic):
    """dob and gender from a YYMMDD-PB-###G IC."""
    digits = norm(ic)
    if len(digits) != 12 or not digits.isdigit():
        return '', ''
    year = int(digits[:2])
    year += 1900 if year > datetime.date.today().year % 100 else 2000
    return '%d-%s-%s' % (year, digits[2:4], digits[4:6]), 'M' if int(digits[-1]) % 2 else 'F'


def login(body):
    teacher = next((t for t in DB['teachers']
                    if t['username'] == body.get('username') and t['password'] == body.get('password')), None)
    if not teacher:
        return err(401, 'Invalid username or password')
    return ok(message='Login successful', name=teacher['name'], userId=teacher['ic_no'])


def register(body):
    for key in ('ic_no', 'name_en', 'address', 'hp_no'):
        if not str(body.get(key) or '').strip():
            return err(400, key + ' is required')
    if student(body['ic_no']):
        return err(409, 'IC number already registered')
    s = {REQUEST_TO_STUDENT_KEY.get(k, k): v for k, v in body.items() if v is not None}
    s = full({k: v for k, v in s.items() if k in STRING_KEYS + INT_KEYS + NULLABLE_KEYS + ['course_id']})
    for k in ('is_bt', 'is_fc', 'is_cf'):
        s[k] = int(bool(s[k]))
    course_id = str(s['course_id'])
    klass = next((x for x in DB['classes'] if x['course_id'] == course_id), None)
    course = next((x for x in DB['courses'] if str(x['course_id']) == course_id), {})
    s['curr_class'] = klass['class_name'] if klass else course.get('desc1', '')
    s['dob'], s['gender'] = ic_info(s['ic_no'])
    STUDENTS.append(s)
    return ok(message='Student registered successfully')


def search(query):
    text = query.get('query', '').lower()
    found = [s for s in STUDENTS if any(text in (s[k] or '').lower() for k in ('name_en', 'name_chi', 'ic_no'))]
    return (200, found) if found else err(404, 'No student found')


def by_class(query):
    klass, event = school_class(query.get('class_id', '')), query.get('event_id', '')
    if not klass:
        return err(404, 'Class not found')
    return ok(students=[dict(s, status=ATT.get((event, klass['class_id'], s['ic_no'])) if event else None)
                        for s in STUDENTS if str(s['course_id']) == klass['course_id']])


def teacher_courses(query):
    return ok(courses=[{k: c[k] for k in ('class_id', 'course_id', 'class_name')}
                       for c in DB['classes'] if c['teacher_ic'] == query.get('ic_no')])


def attendance(body):
    for item in body.get('attendance_list') or []:
        ATT[(str(body['event_id']), str(body['class_id']), item['ic_no'])] = item['status']
    return ok(message='Attendance saved successfully')


def assessment(body):
    s = student(body.get('ic_no'))
    if not s:
        return err(404, 'Student not found')
    for i in '1234':
        s['q%s_marks' % i] = body.get('q' + i)
    return ok(message='Assessment saved successfully')


def misconduct(body):
    if not str(body.get('description') or '').strip():
        return err(400, 'description is required')
    s = student(body.get('student_ic'))
    if not s:
        return err(404, 'Student not found')
    today, points = datetime.date.today(), int(body['points'])
    s['history'].append({'date': today.isoformat(), 'description': body['description'], 'points': points,
                         'teacher_ic': body.get('teacher_ic')})
    s['q%d_deductions' % ((today.month - 1) // 3 + 1)] += points
    return ok(message='Record saved successfully')


GET = {'search_student': search, 'get_students_by_class': by_class,
       'get_course_by_teacher': teacher_courses, 'get_courses': lambda query: ok(courses=DB['courses']),
       'get_class_date': lambda query: ok(dates=DB['dates'])}
POST = {'login': login, 'register_student': register, 'save_attendance': attendance,
        'save_assessment': assessment, 'save_misconduct': misconduct}


class Handler(BaseHTTPRequestHandler):
    def answer(self, routes, post):
        url = urlparse(self.path)
        path = url.path.strip('/')
        route = routes.get(path[4:-4]) if path.startswith('api/') and path.endswith('.php') else None
        try:
            if not route:
                code, obj = err(404, 'Not found')
            elif post:
                length = int(self.headers.get('Content-Length') or 0)
                code, obj = route(json.loads(self.rfile.read(length) or b'{}'))
            else:
                code, obj = route({k: v[0] for k, v in parse_qs(url.query).items()})
        except Exception as e:
            code, obj = err(400, 'Bad request: %r' % e)
        body = json.dumps(obj, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header('Content-Type', 'application/json; charset=utf-8')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        self.answer(GET, False)

    def do_POST(self):
        self.answer(POST, True)


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    print('Serving on http://127.0.0.1:%d/' % port, flush=True)
    ThreadingHTTPServer(('127.0.0.1', port), Handler).serve_forever()
