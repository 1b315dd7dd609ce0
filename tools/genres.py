#!/usr/bin/env python3
"""Creates the Android resources that the Java code refers to (R.layout/id/string/drawable/...)
but src/main/res lacks, and declares Activity/Service/Receiver classes the manifest lacks.

Run from anywhere:  python3 tools/genres.py        (-v prints the inference notes)

Sources: src/main/java/**.java (except ui/main/people/FragmentPeople2$*.java) and stubs/**.java.
- Layouts hold the views the code looks up, typed by its casts. The layout of a view comes from the
  variable findViewById is called on: what was assigned to it (inflate, new RemoteViews, another
  findViewById: then the view is nested in that one), what callers pass for a parameter, or, with no
  receiver, the class's setContentView / onCreateView layout. Layouts inflated into one hierarchy
  (a default root + a shared title bar + the screen) get each id once: in the shared layout when
  most classes using it look that id up, else in the screen's own layout. Unresolved lookups go to
  every layout of the class. TextViews/Buttons the code puts no text in get a label string.
- Strings get words from their names (or a value from STRING_VALUES where the code needs one) and
  %1$s.. placeholders for the format arguments the code passes with them.
- Drawables are 48px PNGs of one solid shape; state names (_normal/_pressed/..) differ in colour.
The script only adds: existing files, entries and layout views are kept as they are (hand edits
survive) and a second run changes nothing.
"""
import bisect, colorsys, hashlib, os, re, struct, sys, zlib
from collections import defaultdict
from xml.sax.saxutils import escape

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
RES = os.path.join(ROOT, 'src/main/res')
MANIFEST = os.path.join(ROOT, 'src/main/AndroidManifest.xml')
SRC_DIRS = ['src/main/java', 'stubs']
SKIP = re.compile(r'ui/main/people/FragmentPeople2\$[^/]*\.java$')
PKG = 'com.valsaro.metrorbt'
VERBOSE = '-v' in sys.argv
notes = []

# ---------------------------------------------------------------- android view classes we know
# class -> superclass (simple names; android.widget / android.view / android.webkit are written
# by simple name in layout XML).
PARENT = {
    'TextView': 'View', 'Button': 'TextView', 'CompoundButton': 'Button', 'CheckBox': 'CompoundButton',
    'RadioButton': 'CompoundButton', 'ToggleButton': 'CompoundButton', 'Switch': 'CompoundButton',
    'EditText': 'TextView', 'AutoCompleteTextView': 'EditText', 'CheckedTextView': 'TextView',
    'Chronometer': 'TextView', 'TextClock': 'TextView', 'ImageView': 'View', 'ImageButton': 'ImageView',
    'ProgressBar': 'View', 'AbsSeekBar': 'ProgressBar', 'SeekBar': 'AbsSeekBar', 'RatingBar': 'AbsSeekBar',
    'SurfaceView': 'View', 'VideoView': 'SurfaceView', 'TextureView': 'View', 'ViewStub': 'View',
    'ViewGroup': 'View', 'LinearLayout': 'ViewGroup', 'RelativeLayout': 'ViewGroup', 'FrameLayout': 'ViewGroup',
    'AbsoluteLayout': 'ViewGroup', 'GridLayout': 'ViewGroup', 'TableLayout': 'LinearLayout',
    'TableRow': 'LinearLayout', 'RadioGroup': 'LinearLayout', 'NumberPicker': 'LinearLayout',
    'ScrollView': 'FrameLayout', 'HorizontalScrollView': 'FrameLayout', 'ViewAnimator': 'FrameLayout',
    'ViewFlipper': 'ViewAnimator', 'ViewSwitcher': 'ViewAnimator', 'TabHost': 'FrameLayout',
    'DatePicker': 'FrameLayout', 'TimePicker': 'FrameLayout', 'WebView': 'AbsoluteLayout',
    'AdapterView': 'ViewGroup', 'AbsListView': 'AdapterView', 'ListView': 'AbsListView',
    'GridView': 'AbsListView', 'ExpandableListView': 'ListView', 'AbsSpinner': 'AdapterView',
    'Spinner': 'AbsSpinner', 'Gallery': 'AbsSpinner', 'GestureOverlayView': 'FrameLayout',
    'androidx.viewpager.widget.ViewPager': 'ViewGroup', 'androidx.recyclerview.widget.RecyclerView': 'ViewGroup',
    'androidx.cardview.widget.CardView': 'FrameLayout', 'androidx.appcompat.widget.AppCompatEditText': 'EditText',
    'com.google.android.gms.maps.MapView': 'FrameLayout', 'android.gesture.GestureOverlayView': 'FrameLayout',
}
CONCRETE = {'View': 'View', 'ViewGroup': 'LinearLayout', 'AdapterView': 'ListView', 'AbsListView': 'ListView',
            'CompoundButton': 'CheckBox', 'AbsSpinner': 'Spinner', 'AbsSeekBar': 'SeekBar',
            'ViewAnimator': 'ViewFlipper', 'AbsoluteLayout': 'FrameLayout'}
BIG = {'AbsListView', 'androidx.viewpager.widget.ViewPager', 'androidx.recyclerview.widget.RecyclerView',
       'WebView', 'ScrollView', 'com.google.android.gms.maps.MapView'}
REMOTE_OK = {'FrameLayout', 'LinearLayout', 'RelativeLayout', 'GridLayout', 'Button', 'ImageButton', 'ImageView',
             'ProgressBar', 'TextView', 'Chronometer', 'ViewFlipper', 'ListView', 'GridView'}
# View types guessed from the first word of an id when the code only uses it as a View
PREFIX_TYPE = {'tv': 'TextView', 'txt': 'TextView', 'text': 'TextView', 'lbl': 'TextView', 'label': 'TextView',
               'btn': 'Button', 'button': 'Button', 'iv': 'ImageView', 'img': 'ImageView', 'image': 'ImageView',
               'icon': 'ImageView', 'ic': 'ImageView', 'll': 'LinearLayout', 'layout': 'LinearLayout',
               'lay': 'LinearLayout', 'container': 'LinearLayout', 'rl': 'RelativeLayout', 'fl': 'FrameLayout',
               'et': 'EditText', 'edit': 'EditText', 'cb': 'CheckBox', 'pb': 'ProgressBar'}


# ---------------------------------------------------------------- reading Java
def clean(src):
    """Blanks comments and the insides of string/char literals, keeping every offset."""
    out, i, n = list(src), 0, len(src)
    while i < n:
        c = src[i]
        if src.startswith('//', i):
            j = src.find('\n', i)
            j = n if j < 0 else j
            out[i:j] = ' ' * (j - i); i = j
        elif src.startswith('/*', i):
            j = src.find('*/', i + 2)
            j = n if j < 0 else j + 2
            out[i:j] = [ch if ch == '\n' else ' ' for ch in src[i:j]]; i = j
        elif c in '"\'':
            j = i + 1
            while j < n and src[j] != c:
                j += 2 if src[j] == '\\' else 1
            out[i + 1:j] = ' ' * (j - i - 1); i = j + 1
        else:
            i += 1
    return ''.join(out)


def match_back(t, close):
    """Index of the bracket opening the one at t[close]."""
    pair = {')': '(', ']': '[', '}': '{', '>': '<'}[t[close]]
    depth, i = 0, close
    while i >= 0:
        if t[i] == t[close]: depth += 1
        elif t[i] == pair:
            depth -= 1
            if depth == 0: return i
        i -= 1
    return 0


def match_fwd(t, open_):
    pair = {'(': ')', '[': ']', '{': '}'}[t[open_]]
    depth, i = 0, open_
    while i < len(t):
        if t[i] == t[open_]: depth += 1
        elif t[i] == pair:
            depth -= 1
            if depth == 0: return i
        i += 1
    return len(t) - 1


def split_args(t, open_):
    """Top-level arguments of the call whose '(' is at open_, as (start, text) pairs."""
    close = match_fwd(t, open_)
    args, depth, start = [], 0, open_ + 1
    for i in range(open_ + 1, close):
        c = t[i]
        if c in '([{': depth += 1
        elif c in ')]}': depth -= 1
        elif c == ',' and depth == 0:
            args.append((start, t[start:i].strip())); start = i + 1
    if t[start:close].strip():
        args.append((start, t[start:close].strip()))
    return args, close


def strip_generics(text):
    while re.search(r'<[^<>()]*>', text): text = re.sub(r'<[^<>()]*>', '', text)
    return text


def chain_start(t, end):
    """Start of the receiver chain (a.b().c) of the method whose name starts at end; end when the
    call has no receiver."""
    def prev(i):
        i -= 1
        while i >= 0 and t[i].isspace(): i -= 1
        return i
    start, j = end, prev(end)
    while j >= 0 and t[j] == '.':
        j = prev(j)
        if j < 0: break
        if t[j] == ')':
            o = match_back(t, j)
            k = prev(o)
            if k >= 0 and (t[k].isalnum() or t[k] in '_$'):
                j = k  # a method call: continue with its name
            else:
                return o  # a parenthesised expression, e.g. ((Activity) ctx)
        if t[j].isalnum() or t[j] in '_$':
            k = j
            while k >= 0 and (t[k].isalnum() or t[k] in '_$'): k -= 1
            start, j = k + 1, prev(k + 1)
        else:
            break
    return start


CAST_BEFORE = re.compile(r'\(\s*((?:[a-z]\w*\.)*[A-Z][\w.]*)\s*\)\s*$')
ASSIGN_BEFORE = re.compile(r'(?:(?:final\s+)?((?:[\w.]+)(?:<[^;=(){}]*>)?)\s+)?(?:this\s*\.\s*)?(\w+)\s*=\s*'
                           r'(?:\(\s*[\w.<>]+\s*\)\s*)?$')
DECL = re.compile(r'(?<![\w.])((?:[a-z]\w*\.)*[A-Z]\w*(?:\.[A-Z]\w*)*(?:<[^;(){}=]*?>)?(?:\[\])*|int|long|float|double'
                  r'|boolean|short|byte|char)\s+(\w+)\s*(?=[=;,):])')
KEYWORDS = {'return', 'new', 'else', 'case', 'throw', 'class', 'extends', 'implements', 'instanceof', 'import', 'package'}


class Brace:
    __slots__ = ('open', 'close', 'parent', 'kind', 'name', 'extends', 'fq')

    def __init__(self, o):
        self.open, self.close, self.parent, self.kind, self.name, self.extends, self.fq = o, None, None, 'block', '', '', ''


class JFile:
    def __init__(self, path, rel):
        self.path, self.rel = path, rel
        self.raw = open(path, encoding='utf-8', errors='replace').read()
        self.t = t = clean(self.raw)
        m = re.search(r'^\s*package\s+([\w.]+)\s*;', t, re.M)
        self.pkg = m.group(1) if m else ''
        self.imports = {}
        self.wild = []
        for m in re.finditer(r'^\s*import\s+(static\s+)?([\w.]+?)(\.\*)?\s*;', t, re.M):
            if m.group(1): continue
            if m.group(3): self.wild.append(m.group(2))
            else: self.imports[m.group(2).rsplit('.', 1)[-1]] = m.group(2)
        self.braces, stack = [], []
        for i, c in enumerate(t):
            if c == '{':
                b = Brace(i)
                b.parent = stack[-1] if stack else None
                self.classify(b)
                self.braces.append(b); stack.append(b)
            elif c == '}' and stack:
                stack.pop().close = i
        for b in stack: b.close = len(t)
        self.opens = [b.open for b in self.braces]
        self.decls = defaultdict(list)
        for m in DECL.finditer(t):
            if m.group(1) not in KEYWORDS: self.decls[m.group(2)].append((m.group(1), m.start(2)))

    def classify(self, b):
        t, i = self.t, b.open
        head = t[max(0, i - 400):i]
        m = re.search(r'\b(class|interface|enum)\s+(\w+)([^;{}()]*)$', head)
        if m:
            b.kind, b.name = 'class', m.group(2)
            e = re.search(r'\bextends\s+([\w.]+)', m.group(3))
            b.extends = e.group(1) if e else ''
            outer = b.parent
            while outer and outer.kind != 'class': outer = outer.parent
            b.fq = (outer.fq + '$' if outer else (self.pkg + '.' if self.pkg else '')) + b.name
            return
        j = i - 1
        while j >= 0 and t[j].isspace(): j -= 1
        if j >= 0 and t[j] == ')':
            o = match_back(t, j)
            pre = t[max(0, o - 200):o]
            m = re.search(r'\bnew\s+([\w.]+)\s*(?:<[^;{}]*>)?\s*$', pre)
            if m:
                b.kind, b.name = 'anon', m.group(1)
                return
            m = re.search(r'(\w+)\s*$', pre)
            b.name = m.group(1) if m else ''
            b.kind = 'block' if b.name in ('if', 'for', 'while', 'switch', 'catch', 'synchronized', 'try') else 'method'

    def inner(self, pos):
        """Innermost brace containing pos."""
        k = bisect.bisect_right(self.opens, pos) - 1
        while k >= 0:
            b = self.braces[k]
            if b.open < pos <= b.close: return b
            k -= 1
        return None

    def cls(self, pos):
        b = self.inner(pos)
        while b and b.kind != 'class': b = b.parent
        return b

    def method(self, pos):
        b = self.inner(pos)
        while b and b.kind != 'method':
            if b.kind == 'class': return None
            b = b.parent
        return b

    def decl_scope(self, var, pos):
        """Brace in which the variable visible at pos is declared (None: unknown / inherited field)."""
        best = None
        for typ, p in self.decls.get(var, ()):
            sc = self.inner(p)
            nxt = self.t[p + len(var):p + len(var) + 40].lstrip()[:1]
            param = nxt in ',)' and sc is not None and sc.kind in ('class', 'anon')
            if param:  # its scope is the method body after the parameter list
                q = self.t.find('{', p)
                m = self.inner(q + 1) if q >= 0 else None
                sc = m if m and m.open == q else sc
            if sc is None:
                continue
            if sc.open < pos <= sc.close and (best is None or sc.open > best[0].open):
                best = (sc, typ, p, param)
        return best

    def decl_type(self, var, pos):
        d = self.decl_scope(var, pos)
        if d: return d[1]
        m = re.search(r'\b%s\s*=\s*\(\s*([A-Z][\w.]*)\s*\)' % re.escape(var), self.t)  # inherited field
        return m.group(1) if m else None


# ---------------------------------------------------------------- the tree's own classes
class Model:
    def __init__(self):
        self.files = []
        for d in SRC_DIRS:
            for dp, dn, fn in os.walk(os.path.join(ROOT, d)):
                for f in sorted(fn):
                    p = os.path.join(dp, f)
                    rel = os.path.relpath(p, ROOT)
                    if f.endswith('.java') and not SKIP.search(rel):
                        self.files.append(JFile(p, rel))
        self.classes = {}          # fq -> (JFile, Brace)
        for jf in self.files:
            for b in jf.braces:
                if b.kind == 'class':
                    self.classes[b.fq] = (jf, b)

    def resolve(self, name, jf, pos=None):
        """Name of a type used in jf: android.widget/view/webkit classes by simple name, others fully
        qualified (tree classes use '$' for nesting)."""
        return re.sub(r'^android\.(widget|view|webkit)\.(?=[A-Z])', '', self._resolve(name, jf, pos))

    def _resolve(self, name, jf, pos=None):
        name = re.sub(r'<.*', '', name).strip()
        first, _, rest = name.partition('.')
        cands = []
        if pos is not None:  # a class nested in an enclosing class
            b = jf.cls(pos)
            while b:
                cands.append(b.fq + '$' + first)
                b = jf.cls(b.parent.open) if b.parent else None
        if first in jf.imports: cands.append(jf.imports[first])
        cands.append(jf.pkg + '.' + first)
        cands += [w + '.' + first for w in jf.wild]
        for c in cands:
            for k in (c, self._tree_name(c)):
                if k and k in self.classes:
                    return k + ''.join('$' + r for r in rest.split('.') if rest)
        if first in jf.imports:
            return jf.imports[first] + ('.' + rest if rest else '')
        return name  # fully qualified already, or an android.widget / android.view simple name

    def _tree_name(self, dotted):
        parts = dotted.split('.')
        for k in range(len(parts) - 1, 0, -1):
            base = '.'.join(parts[:k])
            if base in self.classes:
                return base + '$' + '$'.join(parts[k:])
        return None

    def superclass(self, fq):
        if fq in self.classes:
            jf, b = self.classes[fq]
            return self.resolve(b.extends, jf, b.open) if b.extends else 'java.lang.Object'
        return PARENT.get(fq)

    def ancestors(self, t):
        out = []
        while t and t not in out:
            out.append(t)
            t = self.superclass(t)
        return out

    def is_a(self, t, base):
        return base in self.ancestors(t)


# ---------------------------------------------------------------- analysing layouts and views
class Group:
    """The layouts that end up in one view hierarchy (inflate(x, root) adds x to root's group)."""
    def __init__(self, layouts): self.layouts = list(layouts)


class Analysis:
    def __init__(self, model):
        self.m = model
        self.bind = defaultdict(list)        # (file index, var) -> [(pos, kind, value)]
        self.content = defaultdict(list)     # class fq -> [Group]
        self.class_layouts = defaultdict(list)
        self.external = defaultdict(set)     # class fq -> layouts passed in from outside
        self.users = defaultdict(set)        # layout -> top level classes that use it
        self.root_type = {}
        self.textroot, self.remote, self.adapter_rows = set(), set(), set()
        self.finds = []                       # views looked up: dicts with fi, pos, id, type, fq, recv
        self.menus = defaultdict(set)         # menu -> item ids
        self.text_set, self.image_set = set(), set()
        self.parent_req = {}                  # id -> layout class its LayoutParams are cast to
        self.param_cache = {}
        for fi, jf in enumerate(model.files):
            self.scan_layouts(fi, jf)
        for fi, jf in enumerate(model.files):
            self.scan_finds(fi, jf)
        for f in self.finds:
            if 'targets' not in f:
                f['targets'] = self.targets(f['fi'], model.files[f['fi']], f['recv'], f['pos'], f['fq'])

    # ----- helpers
    def top(self, fq): return fq.split('$')[0]

    def add_bind(self, fi, var, pos, kind, value):
        self.bind[(fi, var)].append((pos, kind, value))

    def lookup(self, fi, var, pos):
        """Bindings of var visible at pos: the nearest one before pos in the same method, or all
        the ones the variable gets anywhere in its scope (fields assigned in other methods)."""
        jf = self.m.files[fi]
        binds = self.bind.get((fi, var), [])
        if not binds: return []
        d = jf.decl_scope(var, pos)
        scope = d[0] if d else None
        vis = [b for b in binds if scope is None or scope.open < b[0] <= scope.close]
        meth = jf.method(pos)
        if meth:
            before = [b for b in vis if meth.open < b[0] < pos]
            if before:  # nearest first; the caller takes the first one that resolves
                near = max(b[0] for b in before)
                return [b for b in before if b[0] == near] + [None] + \
                    sorted([b for b in before if b[0] != near], key=lambda b: -b[0])
            inside = [b for b in vis if meth.open < b[0] <= meth.close]
            if inside and scope is not None and scope.open >= meth.open:
                return inside
        return vis

    def layout_arg(self, fi, arg, pos, fq):
        """Layouts an inflate/RemoteViews layout argument stands for."""
        names = re.findall(r'R\.layout\.(\w+)', arg)
        if names: return names
        call = re.fullmatch(r'(\w+)\s*\(\s*\)', arg)
        if call:  # int getLayout() { return R.layout.x; }
            return re.findall(r'\b%s\s*\(\s*\)\s*\{[^{}]*?\breturn\s+R\.layout\.(\w+)' % call.group(1),
                              self.m.files[fi].t) or sorted(self.external[fq])
        if re.fullmatch(r'(?:this\.)?\w+', arg):
            var = arg.split('.')[-1]
            out = [b[2] for b in self.lookup(fi, var, pos) if b and b[1] == 'layoutvar']
            jf = self.m.files[fi]
            d = jf.decl_scope(var, pos)
            if not out or not d or d[0].kind == 'class':
                out += sorted(self.external[fq])
            return out
        return sorted(self.external[fq])

    def groups_of(self, fi, var, pos, depth=0):
        out = []
        if depth > 6: return out
        for b in self.lookup(fi, var, pos):
            if b is None:
                if out: break
                continue
            p, kind, val = b
            if kind == 'group': out.append(val)
            elif kind == 'alias': out += self.groups_of(fi, val, p, depth + 1)
        return out

    def content_of(self, fq, seen=None):
        top = seen is None
        seen = seen or set()
        if fq in seen or fq not in self.m.classes: return []
        seen.add(fq)
        if self.content.get(fq): return self.content[fq]
        out = self.content_of(self.m.superclass(fq) or '', seen)
        if not out and '$' in fq:
            out = self.content_of(fq.rsplit('$', 1)[0], seen)
        if not out and top:  # an abstract screen: the layouts its subclasses set
            for sub in self.m.classes:
                if self.m.superclass(sub) == fq: out = out + self.content.get(sub, [])
        return out

    # ----- pass 1: where layouts go
    def scan_layouts(self, fi, jf):
        t = jf.t
        for m in re.finditer(r'R\.layout\.(\w+)', t):
            c = jf.cls(m.start())
            if c:
                self.users[m.group(1)].add(self.top(c.fq))
                self.class_layouts[c.fq].append(m.group(1))
        # layouts handed to other classes: new X(.., R.layout.y) / x.setSomething(R.layout.y)
        for m in re.finditer(r'R\.layout\.(\w+)', t):
            o = self.enclosing_call(t, m.start())
            if o is None: continue
            callee = t[max(0, o - 120):o]
            cm = re.search(r'\bnew\s+([\w.]+)\s*(?:<[^;{}()]*>)?\s*$', callee)
            if cm:
                fq = self.m.resolve(cm.group(1), jf, m.start())
                if cm.group(1) == 'ArrayAdapter':
                    args, _ = split_args(t, o)
                    if not any('R.id.' in a for _, a in args): self.textroot.add(m.group(1))
                elif cm.group(1) == 'RemoteViews':
                    self.remote.add(m.group(1))
                elif fq in self.m.classes:
                    self.external[fq].add(m.group(1))
                continue
            cm = re.search(r'(\w+)\s*\.\s*(\w+)\s*$', callee)
            if cm and cm.group(2) in ('setDropDownViewResource', 'createFromResource'):
                self.textroot.add(m.group(1))
            elif cm and cm.group(2) not in ('inflate', 'setContentView'):
                typ = jf.decl_type(cm.group(1), m.start())
                if typ:
                    fq = self.m.resolve(typ, jf, m.start())
                    if fq in self.m.classes: self.external[fq].add(m.group(1))
        # mLayout = R.layout.x
        for m in re.finditer(r'(\w+)\s*=\s*R\.layout\.(\w+)\s*;', t):
            self.add_bind(fi, m.group(1), m.start(), 'layoutvar', m.group(2))
        calls = sorted([(m.start(), 'inflate', m.end() - 1) for m in re.finditer(r'\binflate\s*\(', t)] +
                       [(m.start(), 'content', m.end() - 1) for m in re.finditer(r'\bsetContentView\s*\(', t)] +
                       [(m.start(), 'remote', m.end() - 1) for m in re.finditer(r'\bnew\s+RemoteViews\s*\(', t)] +
                       [(m.start(), 'return', m.end()) for m in re.finditer(r'\breturn\s+', t)] +
                       [(m.start(), 'alias', m.end()) for m in
                        re.finditer(r'(?<![=!<>])=\s*(?:\(\s*[\w.]+\s*\)\s*)?(\w+)\s*;', t)])
        for pos, kind, o in calls:
            c = jf.cls(pos)
            fq = c.fq if c else ''
            if kind == 'alias':
                m = re.match(r'=\s*(?:\(\s*[\w.]+\s*\)\s*)?(\w+)\s*;', t[pos:])
                lhs = re.search(r'(\w+)\s*$', t[max(0, pos - 80):pos])
                if lhs and m.group(1) not in ('null', 'true', 'false') and not m.group(1)[0].isdigit():
                    self.add_bind(fi, lhs.group(1), pos, 'alias', m.group(1))
                continue
            if kind == 'return':
                meth = jf.method(pos)
                if meth and meth.name == 'onCreateView':
                    m = re.match(r'(\w+)\s*;', t[o:])
                    if m: self.content[fq] += self.groups_of(fi, m.group(1), pos)
                continue
            args, close = split_args(t, o)
            start = chain_start(t, pos)
            recv = t[start:pos].strip().rstrip('.').strip()
            if kind == 'content':
                if not args: continue
                a = args[0][1]
                if 'R.layout.' in a: groups = [Group(re.findall(r'R\.layout\.(\w+)', a))]
                else: groups = self.groups_of(fi, a.split('.')[-1], pos) or [Group(self.layout_arg(fi, a, pos, fq))]
                if recv in ('', 'this', 'super'):
                    self.content[fq] += groups
                elif re.fullmatch(r'\w+', recv):
                    for g in groups: self.add_bind(fi, recv, pos, 'group', g)
                continue
            if kind == 'remote':
                if len(args) >= 2:
                    lays = self.layout_arg(fi, args[1][1], pos, fq)
                    self.remote.update(lays)
                    for l in lays: self.bind_result(fi, jf, start, Group([l]))
                continue
            # inflate: LayoutInflater.inflate(layout, root[, attach]) or View.inflate(ctx, layout, root)
            if not args: continue
            if 'R.layout.' in args[0][1] or (len(args) == 3 and args[2][1] in ('true', 'false')) or len(args) < 3:
                lay_arg, root, attach = args[0], args[1][1] if len(args) > 1 else 'null', len(args) < 3 or args[2][1] == 'true'
            else:
                lay_arg, root, attach = args[1], args[2][1], True
            lays = self.layout_arg(fi, lay_arg[1], pos, fq)
            if not lays: continue
            meth = jf.method(pos)
            if meth and meth.name in ('getView', 'getChildView', 'getGroupView', 'onCreateViewHolder', 'newView',
                                      'getDropDownView'):
                self.adapter_rows.update(lays)
            cast = CAST_BEFORE.search(t[max(0, start - 80):start])
            if root.strip() != 'null' and attach:
                rv = root.strip()
                if rv in ('this',) or rv.endswith('.this'):
                    for l in lays:
                        g = Group([l])
                        self.content[fq].append(g)
                        self.bind_result(fi, jf, start, g)
                else:
                    gs = self.groups_of(fi, rv.split('.')[-1], pos) if re.fullmatch(r'[\w.]+', rv) else []
                    if not gs:
                        gs = [Group(lays)]
                        if re.fullmatch(r'\w+', rv): self.add_bind(fi, rv, pos, 'group', gs[0])
                    for g in gs:
                        for l in lays:
                            if l not in g.layouts: g.layouts.append(l)
                    for l in gs[0].layouts[:1]:
                        self.root_type.setdefault(l, 'LinearLayout')  # gets children added
                    for g in gs: self.bind_result(fi, jf, start, g)
                continue
            if cast:
                for l in lays: self.root_type[l] = self.m.resolve(cast.group(1), jf, pos)
            for l in lays:  # alternatives (a layout variable): one hierarchy each
                g = Group([l])
                if not self.bind_result(fi, jf, start, g):
                    before = t[max(0, start - 30):start]
                    if re.search(r'\breturn\s*(\(\s*[\w.]+\s*\)\s*)?$', before) and meth and meth.name == 'onCreateView':
                        self.content[fq].append(g)

    def enclosing_call(self, t, pos):
        """Index of '(' of the call whose argument list contains pos (directly)."""
        depth, i = 0, pos - 1
        while i >= 0:
            c = t[i]
            if c in ')]': depth += 1
            elif c in '([':
                if depth == 0: return i if c == '(' else None
                depth -= 1
            elif c in ';{}' and depth == 0: return None
            i -= 1
        return None

    def bind_result(self, fi, jf, start, group):
        before = jf.t[max(0, start - 160):start]
        m = ASSIGN_BEFORE.search(before) or re.search(r'()(\w+)\s*=\s*(?:[^;={}]|[=!<>]=)*[?:]\s*$', before)
        if not m: return False
        self.add_bind(fi, m.group(2), start, 'group', group)
        return True

    # ----- pass 2: the views
    def scan_finds(self, fi, jf):
        t = jf.t
        pat = re.compile(r'\b(findViewById|findFragmentById|findItem)\s*\(\s*\(?\s*R\.id\.(\w+)\s*\)?\s*\)')
        for m in pat.finditer(t):
            pos, what, vid = m.start(), m.group(1), m.group(2)
            c = jf.cls(pos)
            fq = c.fq if c else ''
            start = chain_start(t, pos)
            recv = t[start:pos].strip().rstrip('.').strip()
            cast = CAST_BEFORE.search(t[max(0, start - 80):start])
            typ = self.m.resolve(cast.group(1), jf, pos) if cast else None
            expr = max(0, start - 80) + cast.start() if cast else start
            am = ASSIGN_BEFORE.search(t[max(0, expr - 160):expr])
            target = am.group(2) if am else None  # the variable the view is assigned to
            if not typ and target:
                dt = am.group(1) or jf.decl_type(target, pos)
                if dt and dt not in ('final', 'var'): typ = self.m.resolve(dt, jf, pos)
            if what == 'findItem':
                for menu in self.menus_of(jf, fq): self.menus[menu].add(vid)
                continue
            if what == 'findFragmentById':
                self.finds.append(dict(fi=fi, pos=pos, id=vid, type='fragment:' + (typ or 'Fragment'), fq=fq,
                                       recv=''))
                continue
            typ = typ or 'View'
            if target:
                self.add_bind(fi, target, pos, 'viewid', vid)
                lp = re.search(r'\((\w+)\.LayoutParams\)\s*%s\s*\.\s*getLayoutParams' % re.escape(target), t)
                if lp and lp.group(1) in ('RelativeLayout', 'LinearLayout', 'FrameLayout'):
                    self.parent_req[vid] = lp.group(1)
                if re.search(r'\b%s\s*\.\s*(setText|setHint|append)\s*\(' % re.escape(target), t): self.text_set.add(vid)
                if re.search(r'\b%s\s*\.\s*(setImage\w*|setBackground\w*)\s*\(|[(,]\s*%s\s*[,)]'
                             % (re.escape(target), re.escape(target)), t): self.image_set.add(vid)
            after = t[m.end():m.end() + 40]
            if re.match(r'\s*\)?\s*\.\s*(setText|setHint)\b', after): self.text_set.add(vid)
            if re.match(r'\s*\)?\s*\.\s*(setImage\w*|setBackground\w*)\b', after): self.image_set.add(vid)
            self.finds.append(dict(fi=fi, pos=pos, id=vid, type=typ, fq=fq, recv=recv))
        # drag-sort list handles: the rows of the adapters the class creates hold them
        for m in re.finditer(r'\bset(?:DragHandle|ClickRemove|FlingHandle)Id\s*\(\s*R\.id\.(\w+)', t):
            c = jf.cls(m.start())
            for a in re.finditer(r'\bnew\s+(\w+)\s*\(', t[c.open:c.close] if c else ''):
                rows = [l for l in self.class_layouts.get(self.m.resolve(a.group(1), jf, c.open), [])
                        if l in self.adapter_rows]
                if rows: self.finds.append(dict(fi=fi, pos=m.start(), id=m.group(1), type='ImageView', fq=c.fq,
                                                targets=[('set', rows, None)]))
        # fragment containers: transaction.add/replace(R.id.x, fragment)
        for m in re.finditer(r'\.\s*(?:add|replace)\s*\(\s*R\.id\.(\w+)\s*,', t):
            c = jf.cls(m.start())
            self.finds.append(dict(fi=fi, pos=m.start(), id=m.group(1), type='FrameLayout', fq=c.fq if c else '', recv=''))
        # RemoteViews: every id the class names belongs to its remote layouts
        for m in re.finditer(r'\b(\w+)\s*\.\s*(set\w+)\s*\(\s*R\.id\.(\w+)', t):
            fn, vid = m.group(2), m.group(3)
            if fn == 'setTextViewText': self.text_set.add(vid)
            if fn.startswith('setImageView'): self.image_set.add(vid)
        for c in [b for b in jf.braces if b.kind == 'class']:
            lays = [l for l in self.class_layouts[c.fq] if l in self.remote]
            if not lays: continue
            body = t[c.open:c.close]
            for m in re.finditer(r'R\.id\.(\w+)', body):
                p = c.open + m.start()
                if jf.cls(p) is not c: continue
                call = re.search(r'\.\s*(\w+)\s*\(\s*$', t[max(0, p - 60):p])
                fn = call.group(1) if call else ''
                typ = ('TextView' if fn in ('setTextViewText', 'setTextColor', 'setTextViewTextSize') else
                       'ImageView' if fn.startswith('setImageView') else 'ProgressBar' if fn == 'setProgressBar'
                       else 'Chronometer' if fn == 'setChronometer' else 'View')
                self.finds.append(dict(fi=fi, pos=p, id=m.group(1), type=typ, fq=c.fq, targets=[('set', lays, None)]))
        # menu items named in options-menu callbacks
        for b in jf.braces:
            if b.kind == 'method' and b.name in ('onOptionsItemSelected', 'onPrepareOptionsMenu', 'onMenuItemClick',
                                                 'onCreateOptionsMenu'):
                c = jf.cls(b.open)
                for menu in self.menus_of(jf, c.fq if c else ''):
                    self.menus[menu].update(re.findall(r'R\.id\.(\w+)', t[b.open:b.close]))

    def menus_of(self, jf, fq):
        jfc = self.m.classes.get(fq)
        if not jfc: return []
        f, b = jfc
        return re.findall(r'R\.menu\.(\w+)', f.t[b.open:b.close])

    def targets(self, fi, jf, recv, pos, fq, depth=0):
        """Where a view looked up on recv lives: [('group', Group, parent id) | ('set', layouts, None)]."""
        r = recv.strip()
        while r.startswith('(') and match_fwd(r, 0) == len(r) - 1:  # ((Activity) ctx) -> ctx
            r = re.sub(r'^\(\s*[A-Z][\w.]*\s*\)\s*', '', r[1:-1].strip())
        if r.startswith('this.'): r = r[5:]
        if r in ('', 'this', 'super', 'getView()', 'getWindow()', 'getWindow().getDecorView()', 'getActivity()') \
                or r.endswith('.this'):  # a fragment's views are in its activity too
            owner = fq
            if r.endswith('.this') and r != 'this':
                owner = self.m.resolve(r[:-5], jf, pos)
            g = self.content_of(owner)
            if g: return [('group', x, None) for x in g]
            return [('set', None, None)]
        if re.fullmatch(r'\w+', r):
            out = []
            for b in self.lookup(fi, r, pos):
                if b is None:
                    if out: break
                    continue
                p, kind, val = b
                if kind == 'group': out.append(('group', val, None))
                elif kind == 'viewid': out.append(('view', val, (fi, p)))
                elif kind == 'alias' and val != r and depth < 8:
                    out += [x for x in self.targets(fi, jf, val, p, fq, depth + 1) if x[0] != 'set' or x[1]]
            if out: return out
            out = self.param_targets(fi, jf, r, pos, depth)
            if out: return out
        return [('set', None, None)]

    def param_targets(self, fi, jf, var, pos, depth):
        """For a method/constructor parameter: what the callers pass (same file, Class.method(..)
        from other files, new Class(..))."""
        d = jf.decl_scope(var, pos)
        if not d or not d[3] or depth > 4: return []
        o = self.enclosing_call(jf.t, d[2])
        if o is None: return []
        args, _ = split_args(strip_generics(jf.t[o:match_fwd(jf.t, o) + 1]), 0)
        k = len(split_args(strip_generics(jf.t[o:d[2]]) + 'x)', 0)[0]) - 1  # index of the parameter
        name = re.search(r'(\w+)\s*$', jf.t[:o]).group(1)
        owner = jf.cls(o)
        out = []
        key = (fi, d[2])
        if key in self.param_cache: return self.param_cache[key]
        self.param_cache[key] = []
        for fi2, jf2 in enumerate(self.m.files):
            if name not in jf2.t: continue
            for cm in re.finditer(r'\b%s\s*\(' % name, jf2.t):
                if cm.end() - 1 == o: continue
                before = jf2.t[max(0, cm.start() - 60):cm.start()]
                q = re.search(r'(?:\b(new)\s+|\b(\w+)\s*\.\s*)$', before)
                new, qual = (q.group(1), q.group(2)) if q else (None, None)
                if jf2 is jf:
                    if qual not in (None, 'this', owner.name if owner else None) and not new: continue
                    if not new and not qual and re.search(r'[\w>\]]\s+$', before) and \
                            not re.search(r'\b(return|else|new|case)\s+$', before): continue  # a declaration
                elif not (owner and (qual == owner.name or new)): continue
                cargs, _ = split_args(jf2.t, cm.end() - 1)
                if len(cargs) != len(args): continue
                c2 = jf2.cls(cm.start())
                out += self.targets(fi2, jf2, cargs[k][1], cargs[k][0], c2.fq if c2 else '', depth + 1)
        self.param_cache[key] = [x for x in out if x[0] != 'set' or x[1] is not None]
        return self.param_cache[key]


# ---------------------------------------------------------------- placing ids in layouts
def place_all(an, m):
    """layout -> {id: {'types': [..], 'parent': id|None, 'order': n}}"""
    lay = defaultdict(dict)
    find_place = {}

    combined = {l for f in an.finds for tg in f['targets'] if tg[0] == 'group' and len(tg[1].layouts) > 1
                for l in tg[1].layouts if len(an.users[l]) > 1}

    def fallback(fq):
        c = fq
        while c:
            ls = [l for l in dict.fromkeys(an.class_layouts.get(c, []) + sorted(an.external.get(c, [])))
                  if l not in an.textroot and l not in an.remote]
            if [l for l in ls if l not in combined]: return [l for l in ls if l not in combined]
            if ls: return ls
            c = c.rsplit('$', 1)[0] if '$' in c else ''
        return []

    # An id that most classes sharing a layout (a title bar) look up lives in that layout. Homes are
    # picked best first; the lookups a home explains no longer count for the other layouts.
    occ = defaultdict(set)
    for f in an.finds:
        for tg in f['targets']:
            if tg[0] == 'group': occ[f['id']].add((an.top(f['fq']), tuple(tg[1].layouts)))
    home = defaultdict(dict)
    for vid, rest in occ.items():
        while True:
            score = {}
            for l in {l for _, ls in rest for l in ls}:
                u, c = len(an.users[l]), len({cl for cl, ls in rest if l in ls})
                if u > 1 and c >= 2 and c >= 0.5 * u: score[l] = (c / u, c)
            if not score: break
            best = max(score, key=lambda l: score[l])
            home[vid][best] = score[best]
            rest = {(cl, ls) for cl, ls in rest if best not in ls}

    def choose(layouts, vid):
        """The layout of a combined hierarchy an id goes to: its home, else the least shared one."""
        if len(layouts) <= 1: return layouts
        layouts = [l for l in dict.fromkeys(layouts) if l not in an.textroot]
        homes = [(home[vid][l], l) for l in layouts if l in home.get(vid, ())]
        if homes: return [max(homes)[1]]
        least = min(len(an.users[l]) for l in layouts)
        return [l for l in layouts if len(an.users[l]) == least][-1:]

    def resolve_find(idx, depth=0):
        if idx in find_place: return find_place[idx]
        find_place[idx] = []
        f = an.finds[idx]
        out = []
        for tg in f['targets']:
            if tg[0] == 'group':
                out += [(l, None) for l in choose(tg[1].layouts, f['id'])]
            elif tg[0] == 'set':
                out += [(l, None) for l in (tg[1] if tg[1] is not None else fallback(f['fq']))]
            elif tg[0] == 'view' and depth < 8:
                pid = tg[1]
                pidx = [i for i, g in enumerate(an.finds) if g['id'] == pid and g['fi'] == tg[2][0] and g['pos'] <= tg[2][1]]
                if pidx:
                    out += [(l, pid) for (l, _) in resolve_find(max(pidx, key=lambda i: an.finds[i]['pos']), depth + 1)]
        find_place[idx] = list(dict.fromkeys(out))
        return find_place[idx]

    n = 0
    for i, f in enumerate(an.finds):
        for (l, parent) in resolve_find(i):
            e = lay[l].setdefault(f['id'], {'types': [], 'parent': None, 'order': n})
            n += 1
            e['types'].append(f['type'])
            if parent and parent != f['id']: e['parent'] = parent
    for l, ids in lay.items():  # parents live in the same layout
        for vid, e in ids.items():
            p = e['parent']
            if p and p not in ids:
                ids[p] = {'types': ['LinearLayout'], 'parent': None, 'order': e['order'] - 0.5}
    return lay


def merge_type(m, types, vid, layout):
    types = [t for t in types if t]
    frag = [t for t in types if t.startswith('fragment:')]
    if frag: return frag[0]
    best = 'View'
    for t in types:
        if m.is_a(t, best): best = t
        elif m.is_a(best, t): continue
        else:
            notes.append('%s/%s: conflicting casts %s and %s, kept %s' % (layout, vid, best, t, best))
    return best


# ---------------------------------------------------------------- words and strings
ABBR = {'ok': 'OK', 'sms': 'SMS', 'pin': 'PIN', 'msisdn': 'phone number', 'iap': 'in-app', 'ugc': 'recording',
        'rbt': 'tone', 'faqs': 'FAQs', 'us': 'US', 'uk': 'UK', 'de': 'DE', 'kr': 'KR', 'gps': 'GPS', 'gcm': 'GCM',
        'mpcs': 'MetroPCS', 'gcp': 'cloud', 'tts': 'text to speech', 'bgm': 'background music', 'am': 'AM',
        'pm': 'PM', 'url': 'URL', 'id': 'ID', 'msg': 'message', 'info': 'info', 'noti': 'notification'}
NOISE = {'common', 'btn', 'popup', 'popoup', 'toast', 'str', 'string', 'txt', 'text', 'lbl', 'label', 'activity',
         'title', 'msg', 'v4', 'layout', 'tv', 'iv', 'll', 'rl', 'fl', 'et', 'cb', 'tb', 'rb', 'button', 'img'}


def words(name):
    s = re.sub(r'([a-z0-9])([A-Z])', r'\1_\2', name)
    s = re.sub(r'([A-Za-z])(\d)', r'\1_\2', s)
    return [w.lower() for w in s.split('_') if w]


def sentence(name, tail=False):
    ws = words(name)
    if tail:  # main_side_menu_title_new_music -> New music, common_btn_ok_title -> OK
        for k in [i for i, w in enumerate(ws[:-1]) if w in ('title', 'menu', 'btn')]:
            if 1 <= len([w for w in ws[k + 1:] if w not in NOISE]) <= 4:
                ws = ws[k + 1:]
                break
    kept = [w for w in ws if w not in NOISE]
    while kept and kept[-1] in ('for', 'to', 'and', 'of', 'the', 'a', 'with', 'by', 'on', 'in'): kept.pop()
    if not kept: kept = [w for w in ws if w not in ('btn', 'tv', 'txt', 'lbl', 'iv')] or ws
    out = ' '.join(ABBR.get(w, w) for w in kept)
    return out[:1].upper() + out[1:]


def xml_text(s):
    """Escapes a value for aapt: XML specials, apostrophes, quotes, leading @ and ?."""
    s = escape(s).replace('\\', '\\\\').replace("'", "\\'").replace('"', '\\"')
    return '\\' + s if s[:1] in '@?' else s


# values that must mean something to the code (formats, URLs, link patterns, keys)
STRING_VALUES = {
    'google_in_app_billing_id': 'PLACEHOLDER_BILLING_PUBLIC_KEY', 'ga_trackingId': 'UA-00000000-0',
    'zd_url': 'http://127.0.0.1', 'zd_appid': 'placeholder-zendesk-app-id', 'zd_oauth': 'placeholder-zendesk-client',
    'google_maps_key': 'YOUR_API_KEY',
    'production_home_page_wifi': 'https://ct.rbt-service.example/legacy/home_wifi',
    'production_home_page_refresh': 'https://ct.rbt-service.example/legacy/home_refresh',
    'staging_home_page_wifi': 'https://staging.ct.rbt-service.example/legacy/home_wifi',
    'staging_home_page_refresh': 'https://staging.ct.rbt-service.example/legacy/home_refresh',
    'production_record_upload': 'https://ct.rbt-service.example/legacy/record_upload',
    'staging_record_upload': 'https://staging.ct.rbt-service.example/legacy/record_upload',
    'metropcs_authentication_url': 'https://ct.rbt-service.example/metropcs/authenticate',
    'metropcs_authentication_staging_url': 'https://staging.ct.rbt-service.example/metropcs/authenticate',
    'server_url': 'https://ct.rbt-service.example/legacy/', 'search_page': 'search?page=1',
    'common_listen_link': 'http://www.ringback-service.example',
    'common_date_format': 'MM/dd/yyyy', 'recording_popup_info_recorded_date_foramt': 'yyyy-MM-dd HH:mm',
    'recurring_time_AM': 'AM', 'recurring_time_PM': 'PM',
    'currency_symbol_usd': '$', 'currency_symbol_gbp': '£', 'currency_symbol_eur': '€', 'currency_symbol_krw': '₩',
    'settings_lang_eng': 'English', 'settings_lang_spanish': 'Español', 'android': 'Android',
    'and': 'and', 'day': 'day', 'days': 'days', 'year': 'year', 'years': 'years',
    'common_string_day': 'day', 'common_string_days': 'days', 'common_string_today': 'Today',
    'subscription_pattern_terms_and_condition': 'Terms and Conditions',
    'subscription_pattern_privacy_policy': 'Privacy Policy', 'subscription_pattern_privacy_center': 'Privacy Center',
    'subscription_pattern_do_not_sell': 'Do Not Sell My Info',
    'subscription_intro_by_terms_policy': 'By continuing you agree to the Terms and Conditions and the Privacy '
                                          'Policy. See also the Privacy Center and Do Not Sell My Info.',
    'subscription_by_terms_policy_2': 'By confirming you agree to the Terms and Conditions and the Privacy Policy. '
                                      'See also the Privacy Center and Do Not Sell My Info.',
    'subscription_no_longer_available_message_link': 'Customer Care',
    'subscription_no_longer_available_message_4': 'For help, please call Customer Care.',
    'customer_care_message_html': '<html><body><h3>Customer Care</h3><p>Contact us any time for help with '
                                  'your tones.</p></body></html>',
    'TESTLongString': 'This is a long test text. ' * 12,
    'subscription_info_plus_or_empty': ' + ',
}


def format_args(jf, pos, token):
    """Format arguments passed along with the string id written as token (R.string.x or a variable
    holding it) at pos: getString(id, a, b), String.format(getString(id), a, b) or
    s = getString(id); ... String.format(s, a, b)."""
    t = jf.t
    has = lambda text: re.search(r'(?<![\w.])%s(?!\w)' % re.escape(token), text)
    o = Analysis.enclosing_call(None, t, pos)
    if o is None: return []
    args, _ = split_args(t, o)
    cm = re.search(r'(\w+)\s*$', t[max(0, o - 40):o])
    callee = cm.group(1) if cm else ''
    if callee not in ('getString', 'getQuantityString', 'getText') or not args or not has(args[0][1]):
        return []
    if callee == 'getQuantityString': return [a for _, a in args[2:]]
    if len(args) > 1: return [a for _, a in args[1:]]
    o2 = Analysis.enclosing_call(None, t, o)
    if o2 is not None and re.search(r'\bformat\s*$', t[max(0, o2 - 20):o2]):
        args2, _ = split_args(t, o2)
        k = next((i for i, (_, a) in enumerate(args2) if has(a)), None)
        if k is not None: return [a for _, a in args2[k + 1:]]
    cs = chain_start(t, o - len(t[max(0, o - 40):o]) + cm.start(1))
    am = ASSIGN_BEFORE.search(t[max(0, cs - 160):cs])
    if am:
        fm = re.search(r'\bformat\s*\(\s*(?:Locale\.\w+\s*,\s*)?%s\s*,' % re.escape(am.group(2)), t[pos:])
        if fm:
            args3, _ = split_args(t, pos + t[pos:].index('(', fm.start()))
            k = next(i for i, (_, a) in enumerate(args3) if a == am.group(2))
            return [a for _, a in args3[k + 1:]]
    return []


def string_formats(m):
    """string name -> (number of format arguments, whether all of them are ints)"""
    out = {}
    for jf in m.files:
        refs = [(r.start(), r.group(1), r.group(0)) for r in re.finditer(r'R\.string\.(\w+)', jf.t)]
        for v in re.finditer(r'\b(\w+)\s*=\s*R\.string\.(\w+)\s*;', jf.t):  # int id = R.string.x
            refs += [(c.start(1), v.group(2), v.group(1))
                     for c in re.finditer(r'\bget(?:String|Text)\s*\(\s*(%s)\b' % v.group(1), jf.t)]
        for pos, name, token in refs:
            args = format_args(jf, pos, token)
            n, ints = out.get(name, (0, True))
            out[name] = (max(n, len(args)), ints and all(is_int_expr(jf, pos, a) for a in args))
    return out


def is_int_expr(jf, pos, expr):
    expr = expr.strip()
    if re.fullmatch(r'-?\d+[lL]?', expr): return True
    if re.search(r'\.(size|length)\s*\(\s*\)$|\.length$', expr): return True
    if re.fullmatch(r'\w+', expr):
        return (jf.decl_type(expr, pos) or '') in ('int', 'long', 'Integer', 'Long', 'short')
    return False


# ---------------------------------------------------------------- PNG drawables
def png(size, pixel):
    rows = b''.join(b'\x00' + b''.join(struct.pack('4B', *pixel(x, y)) for x in range(size)) for y in range(size))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', size, size, 8, 6, 0, 0, 0)) +
            chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


def hsl(h, s, l):
    r, g, b = colorsys.hls_to_rgb(h, l, s)
    return int(r * 255), int(g * 255), int(b * 255)


def hue(name):
    """A hue from the name; names that differ only by a trailing number get well spread hues."""
    m = re.match(r'(.*?)_?(\d+)$', name)
    base = int(hashlib.md5((m.group(1) if m else name).encode()).hexdigest()[:6], 16) / float(0xffffff)
    return (base + (int(m.group(2)) * 0.618034 if m else 0)) % 1.0


ON = ('selected', 'seleted', 'pressed', 'press', 'on', 'checked', 'active')
OFF = ('normal', 'off', 'default', 'unselected')
DISABLED = ('disabled', 'disable')
BACKGROUND = ('bg', 'border', 'box', 'textfield', 'line', 'shape', 'round', 'scroll', 'item', 'side')


def drawable_look(name):
    """(shape, rgb): backgrounds are light rectangles, a progress image a wedge, others circles; the
    hue comes from the name without its state word, the state sets how vivid it is."""
    ws = words(name)
    light = any(w in BACKGROUND for w in ws)
    shape = 'rect' if light else 'wedge' if 'progress' in ws else 'circle'
    state = next((w for w in reversed(ws) if w in ON + OFF + DISABLED), None)
    h = hue('_'.join(w for w in ws if w not in ON + OFF + DISABLED))
    if 'gray' in ws or 'grey' in ws: return shape, (0xcc, 0xcc, 0xcc)
    if 'white' in ws: return shape, (0xfa, 0xfa, 0xfa)
    if 'cyan' in ws: return shape, hsl(0.5, 0.7, 0.8 if light else 0.4)
    if state in DISABLED: return shape, hsl(h, 0.05, 0.96 if light else 0.78)
    if state in ON: return shape, hsl(h, 0.85, 0.80 if light else 0.42)
    if state in OFF: return shape, hsl(h, 0.20, 0.93 if light else 0.58)
    return shape, hsl(h, 0.55, 0.85 if light else 0.38)


def draw(shape, rgb, size=48):
    c = (size - 1) / 2.0

    def pixel(x, y):
        if shape == 'rect': inside = True
        elif shape == 'circle': inside = (x - c) ** 2 + (y - c) ** 2 <= (c - 1) ** 2
        else: inside = y >= 4 and abs(x - c) <= (y - 4) * 0.5  # wedge: shows a rotation
        return rgb + (255,) if inside else (0, 0, 0, 0)
    return png(size, pixel)


# ---------------------------------------------------------------- writing helpers
def write_new(path, data):
    """Creates path unless it exists. Returns True when written."""
    if os.path.exists(path): return False
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb' if isinstance(data, bytes) else 'w', encoding=None if isinstance(data, bytes) else 'utf-8') as f:
        f.write(data)
    return True


def add_values(fname, entries):
    """Appends the <resources> entries ((key, xml) pairs) whose key is not in the file yet."""
    path = os.path.join(RES, 'values', fname)
    head = '<?xml version="1.0" encoding="utf-8"?>\n<!-- Created by tools/genres.py; add entries freely. -->\n<resources>\n'
    text = open(path, encoding='utf-8').read() if os.path.exists(path) else head + '</resources>\n'
    have = set(re.findall(r'<(?:\w+-)?\w+\s+(?:type="\w+"\s+)?name="([^"]+)"', text))
    new = [x for k, x in entries if k not in have]
    if new:
        i = text.rindex('</resources>')
        text = text[:i] + ''.join('    %s\n' % x for x in new) + text[i:]
        os.makedirs(os.path.dirname(path), exist_ok=True)
        open(path, 'w', encoding='utf-8').write(text)
    return len(new)


# ---------------------------------------------------------------- main
def main():
    m = Model()
    an = Analysis(m)
    refs = defaultdict(dict)  # type -> name -> first (JFile, pos)
    for jf in m.files:
        for r in re.finditer(r'(?<![\w.])R\.(\w+)\.(\w+)', jf.t):
            if not jf.raw[max(0, r.start() - 8):r.start()].endswith('android.'):
                refs[r.group(1)].setdefault(r.group(2), (jf, r.start()))
    counts = defaultdict(int)
    labels = {}  # string name -> text for views that show words

    # ---- layouts
    placed = place_all(an, m)
    layout_ids = set()
    for lname in sorted(set(refs['layout']) | set(placed)):
        views = placed.get(lname, {})
        layout_ids.update(views)
        path = os.path.join(RES, 'layout', lname + '.xml')
        xml, new_labels = render_layout(m, an, lname, views, path)
        labels.update(new_labels)
        if xml is not None:
            os.makedirs(os.path.dirname(path), exist_ok=True)
            open(path, 'w', encoding='utf-8').write(xml)
            counts['layout'] += 1

    # ---- menus
    for menu in sorted(set(refs['menu'])):
        items = sorted(an.menus.get(menu, ()))
        layout_ids.update(items)
        path = os.path.join(RES, 'menu', menu + '.xml')
        text = open(path, encoding='utf-8').read() if os.path.exists(path) else \
            '<?xml version="1.0" encoding="utf-8"?>\n<menu xmlns:android="http://schemas.android.com/apk/res/android">\n</menu>\n'
        have = set(re.findall(r'@\+?id/(\w+)', text))
        add = [i for i in items if i not in have]
        if add or not os.path.exists(path):
            for i in add: labels['label_' + i] = sentence(i)
            block = ''.join('    <item android:id="@+id/%s" android:title="@string/label_%s" />\n' % (i, i) for i in add)
            k = text.rindex('</menu>')
            os.makedirs(os.path.dirname(path), exist_ok=True)
            open(path, 'w', encoding='utf-8').write(text[:k] + block + text[k:])
            counts['menu'] += 1

    # ---- ids only referenced
    counts['ids'] = add_values('ids.xml', [(i, '<item type="id" name="%s" />' % i)
                                           for i in sorted(set(refs['id']) - layout_ids)])

    # ---- strings
    entries = []
    formats = string_formats(m)
    for name in sorted(refs['string']):
        nargs, ints = formats.get(name, (0, True))
        text = STRING_VALUES.get(name) or sentence(name, tail=True)
        if name not in STRING_VALUES and nargs:
            spec = 'd' if ints else 's'
            text += ': ' + ', '.join('%%%d$%s' % (k + 1, spec) for k in range(nargs))
        entries.append((name, '<string name="%s">%s</string>' % (name, xml_text(text))))
    for name, text in sorted(labels.items()):
        entries.append((name, '<string name="%s">%s</string>' % (name, xml_text(text))))
    entries.append(('search_hint', '<string name="search_hint">Search tones</string>'))
    counts['string'] = add_values('strings.xml', entries)

    # ---- arrays
    arrays = []
    for name in sorted(refs['array']):
        arrays.append((name, render_array(m, name)))
    counts['array'] = add_values('arrays.xml', arrays)

    # ---- colors, styles, dimens, integers, bools
    counts['color'] = add_values('colors.xml', [(c, '<color name="%s">%s</color>' % (c, color_value(c)))
                                               for c in sorted(refs['color'])])
    styles = [('AppTheme', '<style name="AppTheme" parent="Theme.AppCompat.Light.NoActionBar" />'),
              ('PopupActivityTheme', '<style name="PopupActivityTheme" parent="Theme.AppCompat.Light.Dialog">'
               '<item name="windowNoTitle">true</item><item name="android:windowNoTitle">true</item>'
               '<item name="android:windowBackground">@android:color/transparent</item></style>'),
              ('TranslucentActivityTheme', '<style name="TranslucentActivityTheme" parent="Theme.AppCompat.Light.'
               'NoActionBar"><item name="android:windowIsTranslucent">true</item>'
               '<item name="android:windowBackground">@android:color/transparent</item></style>')]
    for s in sorted(refs['style']):
        if re.search('dialog|popup', s, re.I):
            styles.append((s, '<style name="%s" parent="android:Theme.Material.Light.Dialog">'
                              '<item name="android:windowNoTitle">true</item>'
                              '<item name="android:windowBackground">@android:color/transparent</item></style>' % s))
        else:
            styles.append((s, '<style name="%s" parent="AppTheme" />' % s))
    counts['style'] = add_values('styles.xml', styles)
    counts['dimen'] = add_values('dimens.xml', [(d, '<dimen name="%s">16dp</dimen>' % d) for d in sorted(refs['dimen'])])
    counts['integer'] = add_values('integers.xml', [(d, '<integer name="%s">1</integer>' % d) for d in sorted(refs['integer'])])
    counts['bool'] = add_values('bools.xml', [(d, '<bool name="%s">true</bool>' % d) for d in sorted(refs['bool'])])
    for kind in set(refs) - {'layout', 'id', 'string', 'array', 'color', 'style', 'menu', 'drawable', 'anim', 'dimen',
                             'integer', 'bool', 'xml', 'raw'}:
        notes.append('R.%s.* is used but not generated: %s' % (kind, sorted(refs[kind])))

    # ---- anims
    for a in sorted(refs['anim']):
        counts['anim'] += write_new(os.path.join(RES, 'anim', a + '.xml'), render_anim(a))

    # ---- drawables: a PNG of one solid shape each; selectors get two states
    for d in sorted(set(refs['drawable']) | {'gen_placeholder_image'}):
        if any(os.path.exists(os.path.join(RES, dd, d + ext)) for dd in ('drawable', 'drawable-nodpi')
               for ext in ('.png', '.xml', '.9.png', '.jpg')):
            continue
        if d.startswith('selector_') or d.endswith('_selector'):
            shape, rgb = drawable_look(d)
            on_rgb = drawable_look(d + '_pressed')[1]
            off_rgb = drawable_look(d + '_normal')[1]
            write_new(os.path.join(RES, 'drawable', d + '_state_on.png'), draw(shape, on_rgb))
            write_new(os.path.join(RES, 'drawable', d + '_state_off.png'), draw(shape, off_rgb))
            write_new(os.path.join(RES, 'drawable', d + '.xml'),
                      '<?xml version="1.0" encoding="utf-8"?>\n'
                      '<selector xmlns:android="http://schemas.android.com/apk/res/android">\n'
                      '    <item android:state_pressed="true" android:drawable="@drawable/%s_state_on" />\n'
                      '    <item android:state_selected="true" android:drawable="@drawable/%s_state_on" />\n'
                      '    <item android:state_checked="true" android:drawable="@drawable/%s_state_on" />\n'
                      '    <item android:drawable="@drawable/%s_state_off" />\n</selector>\n' % (d, d, d, d))
        else:
            write_new(os.path.join(RES, 'drawable', d + '.png'), draw(*drawable_look(d)))
        counts['drawable'] += 1

    # ---- xml: app widget providers and the searchable config
    for fq, (jf, b) in sorted(m.classes.items()):
        if b.kind == 'class' and m.is_a(fq, 'android.appwidget.AppWidgetProvider') or b.extends == 'AppWidgetProvider':
            lays = [l for l in an.class_layouts[fq] if l in an.remote]
            cells = re.search(r'(\d)x(\d)', b.name)
            w, h = (int(cells.group(1)), int(cells.group(2))) if cells else (4, 1)
            if lays:
                counts['xml'] += write_new(os.path.join(RES, 'xml', b.name.lower() + '_info.xml'),
                    '<?xml version="1.0" encoding="utf-8"?>\n'
                    '<appwidget-provider xmlns:android="http://schemas.android.com/apk/res/android"\n'
                    '    android:minWidth="%ddp" android:minHeight="%ddp"\n'
                    '    android:updatePeriodMillis="0" android:initialLayout="@layout/%s"\n'
                    '    android:resizeMode="none" android:widgetCategory="home_screen" />\n'
                    % (70 * w - 30, 70 * h - 30, lays[0]))
    counts['xml'] += write_new(os.path.join(RES, 'xml', 'searchable.xml'),
        '<?xml version="1.0" encoding="utf-8"?>\n'
        '<searchable xmlns:android="http://schemas.android.com/apk/res/android"\n'
        '    android:label="@string/app_name" android:hint="@string/search_hint" />\n')
    for x in sorted(refs['xml']):
        notes.append('R.xml.%s is used; write it by hand if missing' % x)

    # ---- manifest: declare components that are not declared yet
    counts['manifest'] = add_components(m)

    print('genres: written ' + (', '.join('%s %d' % kv for kv in sorted(counts.items()) if kv[1]) or 'nothing new'))
    if VERBOSE or any(n.startswith('!') for n in notes):
        for n in dict.fromkeys(notes): print('  ' + n)


def render_array(m, name):
    months = 'January February March April May June July August September October November December'.split()
    tz = {'us': [('US/Samoa', 'Samoa'), ('US/Aleutian', 'Hawaii-Aleutian'), ('US/Hawaii', 'Hawaii'),
                 ('US/Alaska', 'Alaska'), ('US/Pacific', 'Pacific'), ('US/Arizona', 'Arizona'),
                 ('US/Mountain', 'Mountain'), ('US/Central', 'Central'), ('US/Eastern', 'Eastern')],
          'uk': [('Europe/London', 'London')], 'de': [('Europe/Berlin', 'Berlin')], 'kr': [('Asia/Seoul', 'Seoul')]}
    known = {'durationLevel': ['0.5', '1', '2', '3', '4', 'Always'], 'monthList': months,
             'status_duration_bar_position': [0, 20, 40, 60, 80, 100],
             'status_duration_bar_position_widget': [0, 20, 40, 60, 80, 100]}
    t = re.match(r'timezone_(\w\w)_(ids|names)_listen$', name)
    if t: known[name] = [p[0 if t.group(2) == 'ids' else 1] for p in tz[t.group(1)]]
    used_int = any(re.search(r'getIntArray\s*\(\s*R\.array\.%s\b' % name, jf.t) for jf in m.files)
    items = known.get(name) or ([0, 1, 2] if used_int else [sentence(name) + ' %d' % k for k in (1, 2, 3)])
    kind = 'integer-array' if used_int else 'string-array'
    return '<%s name="%s">%s</%s>' % (kind, name, ''.join('<item>%s</item>' % xml_text(str(i)) for i in items), kind)


def color_value(name):
    ws = words(name)
    a = re.search(r'alpha_(\d+)', name)
    if 'transparent' in ws: return '#00000000'
    if a: return '#%02X000000' % int(int(a.group(1)) * 255 / 100)
    if 'white' in ws: return '#FFFFFFFF'
    if 'black' in ws: return '#FF000000'
    if 'dark' in ws and ('gray' in ws or 'grey' in ws): return '#FF444444'
    if 'gray' in ws or 'grey' in ws: return '#FF9E9E9E'
    if any(w in ws for w in ('unselected', 'normal')): return '#FF757575'
    if any(w in ws for w in ('selected', 'highlight')): return '#FF00897B'
    h = hue(name)
    light = any(w in ws for w in ('bg', 'background'))
    return '#FF%02X%02X%02X' % hsl(h, 0.55, 0.88 if light else 0.40)


def render_anim(name):
    ws = words(name)
    head = '<?xml version="1.0" encoding="utf-8"?>\n'
    ns = 'xmlns:android="http://schemas.android.com/apk/res/android"'
    if 'rotate' in ws:
        return head + ('<rotate %s android:fromDegrees="0" android:toDegrees="360" android:pivotX="50%%" '
                       'android:pivotY="50%%" android:duration="1000" android:repeatCount="infinite" '
                       'android:interpolator="@android:anim/linear_interpolator" />\n' % ns)
    if 'fade' in ws or 'alpha' in ws:
        a, b = ('0', '1') if 'in' in ws else ('1', '0')
        return head + '<alpha %s android:fromAlpha="%s" android:toAlpha="%s" android:duration="300" />\n' % (ns, a, b)
    pos = {'right': ('100%', 'X'), 'left': ('-100%', 'X'), 'bottom': ('100%', 'Y'), 'top': ('-100%', 'Y')}
    f = re.search(r'from_(\w+?)_to_(\w+)', name)
    fx = tx = fy = ty = '0'
    if f and f.group(1) in pos and f.group(2) in pos:
        # the screen comes in from the first side, or leaves towards the second one
        src, dst = f.group(1), f.group(2)
        if src in ('right', 'bottom'):
            v, ax = pos[src]
            fx, fy = (v, '0') if ax == 'X' else ('0', v)
        else:
            v, ax = pos[dst]
            tx, ty = (v, '0') if ax == 'X' else ('0', v)
    return head + ('<translate %s android:fromXDelta="%s" android:toXDelta="%s" android:fromYDelta="%s" '
                   'android:toYDelta="%s" android:duration="300" />\n' % (ns, fx, tx, fy, ty))


# ---------------------------------------------------------------- layout XML
def xml_tag(t):
    """Tag for a view type: android.widget/view/webkit by simple name, others fully qualified."""
    if t.startswith(('android.widget.', 'android.view.', 'android.webkit.')): t = t.rsplit('.', 1)[1]
    t = CONCRETE.get(t, t)
    return t


def render_layout(m, an, lname, views, path):
    """Returns (xml or None when nothing changed, {label string: text})."""
    labels = {}
    remote = lname in an.remote
    types = {}
    for vid, e in views.items():
        t = merge_type(m, e['types'], vid, lname)
        if t == 'View':
            pre = words(vid)[0] if words(vid) else ''
            t = PREFIX_TYPE.get(pre, 'View')
        types[vid] = t
    def holds_children(t):
        return m.is_a(t, 'ViewGroup') and t not in m.classes and not any(
            m.is_a(t, x) for x in ('AdapterView', 'androidx.viewpager.widget.ViewPager',
                                   'androidx.recyclerview.widget.RecyclerView', 'WebView'))
    children = defaultdict(list)
    for vid, e in sorted(views.items(), key=lambda kv: kv[1]['order']):
        p, seen = e['parent'], {vid}
        while p in views and p not in seen and types[p] != 'View' and not holds_children(types[p]):
            seen.add(p)
            p = views[p]['parent']  # lists, pagers and text views hold no children: use their parent
        if p in seen: p = None
        if p in views and types[p] == 'View': types[p] = 'LinearLayout'
        children[p if p in views else None].append(vid)
    for vid, t in types.items():  # a custom view that looks for a list among its children gets the list
        if t in m.classes and m.is_a(t, 'ViewGroup') and 'instanceof AbsListView' in m.classes[t][0].t \
                and not children.get(vid):
            sib = next(p for p, ks in children.items() if vid in ks)
            lists = [k for k in children[sib] if m.is_a(types[k], 'AbsListView')]
            if lists:
                children[sib].remove(lists[0])
                children[vid].append(lists[0])
    if remote:
        for vid, t in types.items():
            if t not in REMOTE_OK:
                base = next((a for a in m.ancestors(t) if a in REMOTE_OK), None)
                pre = PREFIX_TYPE.get((words(vid) or [''])[0])
                types[vid] = base or (pre if pre in REMOTE_OK else 'LinearLayout')

    def kind_of(t):
        return next((k for k in ('RelativeLayout', 'LinearLayout', 'FrameLayout') if m.is_a(t, k)), 'Other')

    def big(vid):
        t = types[vid]
        return t.startswith('fragment:') or any(m.is_a(t, b) for b in BIG) or any(big(c) for c in children.get(vid, []))

    def wt(vid):
        t = types[vid]
        return 3 if t.startswith('fragment:') or m.is_a(t, 'androidx.viewpager.widget.ViewPager') or \
            m.is_a(t, 'WebView') else 1

    def elem(vid, indent, parent_kind):
        t = types[vid]
        kids = children.get(vid, [])
        pad = '    ' * indent
        req = an.parent_req.get(vid)
        if req and req != parent_kind:  # the code casts its LayoutParams: give it such a parent
            h = ('0dp" android:layout_weight="%d' % wt(vid)) if big(vid) and parent_kind == 'LinearLayout' \
                else 'match_parent' if big(vid) else 'wrap_content'
            prev[indent] = None
            return ('%s<%s android:layout_width="match_parent" android:layout_height="%s"%s>\n%s%s</%s>\n'
                    % (pad, req, h, ' android:orientation="vertical"' if req == 'LinearLayout' else '',
                       elem(vid, indent + 1, req), pad, req))
        attrs = ['android:id="@+id/%s"' % vid]
        if t.startswith('fragment:'):
            tag = 'fragment'
            attrs.append('android:name="%s"' % t.split(':', 1)[1].replace('$', '.'))
        else:
            tag = xml_tag(t)
            if '$' in tag:
                attrs.insert(0, 'class="%s"' % tag); tag = 'view'
        tree_class = t in m.classes
        textual = m.is_a(t, 'TextView') and not tree_class and not m.is_a(t, 'EditText') and t != 'ToggleButton'
        width = 'wrap_content' if (m.is_a(t, 'Button') or m.is_a(t, 'ImageView') or m.is_a(t, 'ProgressBar')
                                   and not m.is_a(t, 'AbsSeekBar')) else 'match_parent'
        height = 'wrap_content'
        if big(vid):
            if parent_kind == 'LinearLayout': height, weight = '0dp', True
            else: height, weight = 'match_parent', False
        else: weight = False
        attrs += ['android:layout_width="%s"' % width, 'android:layout_height="%s"' % height]
        if weight: attrs.append('android:layout_weight="%d"' % wt(vid))
        if parent_kind == 'RelativeLayout' and prev.get(indent):
            attrs.append('android:layout_below="@id/%s"' % prev[indent])
        prev[indent] = vid
        if textual and vid not in an.text_set:
            labels['label_' + vid] = sentence(vid) or 'OK'
            attrs.append('android:text="@string/label_%s"' % vid)
        elif m.is_a(t, 'EditText') and not tree_class and vid not in an.text_set:
            labels['label_' + vid] = sentence(vid)
            attrs.append('android:hint="@string/label_%s"' % vid)
        if m.is_a(t, 'ImageView') and not tree_class and vid not in an.image_set:
            attrs.append('android:src="@drawable/gen_placeholder_image"')
        if xml_tag(t) in ('LinearLayout', 'RadioGroup') or (tag == 'view' or tree_class) and m.is_a(t, 'LinearLayout'):
            attrs.append('android:orientation="vertical"')
        if textual or m.is_a(t, 'ViewGroup'):
            attrs.append('android:padding="4dp"')
        if not kids and m.is_a(t, 'ViewGroup') and not big(vid) and ({'btn', 'button'} & set(words(vid))):
            labels['label_' + vid] = sentence(vid) or 'OK'  # a button made of a layout still shows a word
            return ('%s<%s %s>\n%s    <TextView android:layout_width="wrap_content" android:layout_height='
                    '"wrap_content" android:text="@string/label_%s" />\n%s</%s>\n'
                    % (pad, tag, ('\n' + pad + '    ').join(attrs), pad, vid, pad, tag))
        scrolls = (m.is_a(t, 'ScrollView') or m.is_a(t, 'HorizontalScrollView')) and not tree_class
        if not kids and not scrolls:
            return '%s<%s %s />\n' % (pad, tag, ('\n' + pad + '    ').join(attrs))
        if scrolls:  # always with its one child, which code may read with getChildAt
            orient = 'horizontal' if m.is_a(t, 'HorizontalScrollView') else 'vertical'
            body = ('%s    <LinearLayout android:layout_width="%s" android:layout_height="wrap_content" '
                    'android:orientation="%s">\n' % (pad, 'wrap_content' if orient == 'horizontal' else 'match_parent', orient))
            body += ''.join(elem(k, indent + 2, 'LinearLayout') for k in kids) + pad + '    </LinearLayout>\n'
        else:
            body = ''.join(elem(k, indent + 1, kind_of(t)) for k in kids)
        return '%s<%s %s>\n%s%s</%s>\n' % (pad, tag, ('\n' + pad + '    ').join(attrs), body, pad, tag)

    prev = {}
    if os.path.exists(path):  # add the missing views only, at the end of the outer container
        text = open(path, encoding='utf-8').read()
        have = set(re.findall(r'@\+id/(\w+)', text))
        missing = [v for v in views if v not in have]
        for v in list(missing):  # a missing view whose parent already exists goes to the root
            if views[v]['parent'] in have: children[None].append(v)
        top = [v for v in children[None] if v in missing] + \
              [v for p, ks in children.items() if p in have for v in ks if v in missing and v not in children[None]]
        if not top: return None, labels
        closing = list(re.finditer(r'</[\w.$]+>\s*$|</[\w.$]+>\s*(?=</[\w.$]+>\s*$)', text))
        root_tag = re.search(r'<([\w.$]+)[\s>]', re.sub(r'<\?.*?\?>|<!--.*?-->', '', text, flags=re.S)).group(1)
        if not closing or root_tag == 'TextView':
            notes.append('! %s: cannot add %s to the existing file' % (lname, missing)); return None, labels
        inner = root_tag.endswith('ScrollView') and len(closing) > 1
        k = closing[0].start() if inner else closing[-1].start()
        k = text.rfind('\n', 0, k) + 1  # at the start of the closing tag's line
        body = ''.join(elem(v, 2 if inner else 1, 'LinearLayout') for v in top)
        return text[:k] + body + text[k:], labels

    root = an.root_type.get(lname)
    head = '<?xml version="1.0" encoding="utf-8"?>\n<!-- Created by tools/genres.py from the views the code uses; edit freely. -->\n'
    ns = 'xmlns:android="http://schemas.android.com/apk/res/android"'
    if lname in an.textroot and (not views or len(views) == 1 and m.is_a(types[list(views)[0]], 'TextView')):
        vid = ' android:id="@+id/%s"' % list(views)[0] if views else ''  # an ArrayAdapter item is a TextView
        return head + ('<TextView %s%s\n    android:layout_width="match_parent" android:layout_height="wrap_content"\n'
                       '    android:padding="8dp" android:textSize="16sp" />\n' % (ns, vid)), labels
    if lname in an.textroot:
        notes.append('! %s: an ArrayAdapter needs a TextView root, but the code looks up %s in it' % (lname, list(views)))
    if root and m.is_a(root, 'TextView') and not views:
        return head + '<%s %s\n    android:layout_width="match_parent" android:layout_height="wrap_content"\n    android:padding="8dp" />\n' % (xml_tag(root), ns), labels
    top = children[None]
    if root and not m.is_a(root, 'ViewGroup'): root = None
    root_tag = xml_tag(root) if root else 'LinearLayout'
    if root and not holds_children(root) and views:
        notes.append('! %s: its root is cast to %s, which cannot hold %s' % (lname, root, list(views)))
        root_tag = 'LinearLayout'
    scroll = (root is None and not remote and len(views) >= 6 and lname not in an.adapter_rows
              and not any(big(v) for v in top))
    root_kind = kind_of(root_tag)
    height = 'match_parent' if lname not in an.adapter_rows else 'wrap_content'
    body = ''.join(elem(v, 2 if scroll else 1, 'LinearLayout' if scroll else root_kind) for v in top)
    orient = ' android:orientation="vertical"' if root_kind == 'LinearLayout' else ''
    if scroll:
        return head + ('<ScrollView %s\n    android:layout_width="match_parent" android:layout_height="match_parent">\n'
                       '    <LinearLayout android:layout_width="match_parent" android:layout_height="wrap_content"\n'
                       '        android:orientation="vertical" android:padding="8dp">\n%s    </LinearLayout>\n</ScrollView>\n'
                       % (ns, body)), labels
    open_tag, root_tag = ('view class="%s"' % root_tag, 'view') if '$' in root_tag else (root_tag, root_tag)
    return head + ('<%s %s\n    android:layout_width="match_parent" android:layout_height="%s"%s\n'
                   '    android:padding="8dp">\n%s</%s>\n' % (open_tag, ns, height, orient, body, root_tag)), labels


# ---------------------------------------------------------------- manifest
ANDROID_SUPER = {'Activity': 'android.app.Activity', 'FragmentActivity': 'android.app.Activity',
                 'androidx.fragment.app.FragmentActivity': 'android.app.Activity',
                 'androidx.appcompat.app.AppCompatActivity': 'android.app.Activity',
                 'android.app.Activity': 'android.app.Activity', 'ListActivity': 'android.app.Activity',
                 'Service': 'android.app.Service', 'IntentService': 'android.app.Service',
                 'android.app.Service': 'android.app.Service', 'android.app.IntentService': 'android.app.Service',
                 'BroadcastReceiver': 'android.content.BroadcastReceiver',
                 'android.content.BroadcastReceiver': 'android.content.BroadcastReceiver',
                 'androidx.legacy.content.WakefulBroadcastReceiver': 'android.content.BroadcastReceiver',
                 'AppWidgetProvider': 'android.content.BroadcastReceiver',
                 'android.appwidget.AppWidgetProvider': 'android.content.BroadcastReceiver'}


def component_kind(m, fq):
    seen = set()
    while fq and fq not in seen:
        seen.add(fq)
        if fq in ANDROID_SUPER:
            return {'android.app.Activity': 'activity', 'android.app.Service': 'service',
                    'android.content.BroadcastReceiver': 'receiver'}[ANDROID_SUPER[fq]]
        if fq not in m.classes: return None
        fq = m.superclass(fq)
    return None


def add_components(m):
    text = open(MANIFEST, encoding='utf-8').read()
    declared = set(re.findall(r'android:name="([^"]+)"', text))
    supers = {m.superclass(fq) for fq in m.classes}
    add = []
    for fq, (jf, b) in sorted(m.classes.items()):
        if '$' in fq or not fq.startswith(PKG + '.') or re.search(r'\babstract\s+class\s+%s\b' % b.name, jf.t):
            continue
        kind = component_kind(m, fq)
        if not kind or fq in supers: continue  # base classes are not started themselves
        if kind == 'receiver' and any(re.search(r'\bnew\s+%s\s*\(' % b.name, f.t) for f in m.files):
            continue  # registered at run time
        short = fq[len(PKG):]
        if short in declared or fq in declared: continue
        extra = ' android:exported="false"' if kind != 'activity' else ''
        add.append('        <%s android:name="%s"%s />\n' % (kind, short, extra))
    if add:
        k = text.rindex('</application>')
        open(MANIFEST, 'w', encoding='utf-8').write(text[:k] + ''.join(add) + text[k:])
        notes.append('manifest: declared ' + ', '.join(re.findall(r'name="([^"]+)"', ''.join(add))))
    return len(add)


if __name__ == '__main__':
    main()
