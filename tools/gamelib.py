#!/usr/bin/env python3
"""Writes the resource archive src/main/resources/gamelib0 in its plainest working form.

Layout (big-endian): int n1, int n2 (chunk lengths; n1 = 0 and n2 = 0x7FFFFFFF keep it in one
chunk), short count, count int offsets of entry bodies. A resource id holds the entry in its low
15 bits and its index position above them. An entry body is a counted list of objects; each
object starts with a code (0 none, -1 an element read before, 35 text, 21 image, 37 part table,
45 sound, else the Sprite2 type that reads itself). Numbers that count or code objects are
variable-length shorts. Images are blank, texts are the entry's number (text i of the text table, entry 84, is i). The music (entries 11, menu,
and 12, game) is a MIDI file of one tone, since MicroEmulator keeps a player's state and loops only
for audio/midi.
"""
import os
import struct
import zlib

COUNT = 292


def vs(v):
    if -64 <= v < 64:
        return bytes([(v << 1) & 255])
    if -8192 <= v < 8192:
        return bytes([((v << 1) | 1) & 255, ((v >> 7) << 1) & 255])
    return bytes([((v << 1) | 1) & 255, (((v >> 7) << 1) | 1) & 255, ((v >> 14) << 1) & 255])


def i32(v):
    return struct.pack('>i', v)


def i16(v):
    return struct.pack('>h', v)


def none():
    return vs(0)


def ref(index):
    return vs(-1) + vs(index)


def text(s):
    b = s.encode('ascii')
    return vs(35) + vs(len(b)) + b


def png(w, h, rgb):
    """A blank image of w by h pixels in one colour."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    rows = b''.join(b'\0' + bytes(rgb) * w for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


def image_clip(w, h, rgb):
    data = png(w, h, rgb)
    return vs(21) + i32(len(data)) + data


def clip_table(w, h, rgb=(180, 180, 180)):
    """A table of parts (code 37) of one part, the whole w by h image in one colour (a layer draws
    a sprite's frame as one of its parts)."""
    return vs(37) + vs(8) + b''.join(i16(v) for v in (0, 0, w, h, 0, 0, w, h)) + image_clip(w, h, rgb)


def base(parent, x, y, w, h):
    return (parent if parent is not None else none()) + i16(x) + i16(y) + i16(w) + i16(h)


def rect(parent, x, y, w, h, rgb):
    """A filled rectangle (type 152)."""
    return vs(152) + base(parent, x, y, w, h) + bytes(rgb)


def container(parent, x, y, w, h, clip=0, code=-1):
    """A drawn container (type 48)."""
    return vs(48) + base(parent, x, y, w, h) + bytes([clip, code & 255])


def image(parent, x, y, w, h, rgb):
    """An image (type 105) with a blank picture of its size."""
    return vs(105) + base(parent, x, y, w, h) + image_clip(w, h, rgb) + bytes([0])


def font():
    """A font (type 95): one blank block image for every character from 33 to 126."""
    parts = b''.join(i16(v) for key in range(33, 127) for v in (0, 0, 6, 8, 0, 0, 7, key))
    keys = vs(126) + vs(94 * 8) + parts + i32(2 + 94) + bytes([10, 2, 4])
    return vs(95) + keys + vs(37) + vs(0) + image_clip(6, 8, (200, 200, 200))


def label(parent, x, y, w, h, words, lines=0):
    """A text (type 34), centred, in its own font: on one line, or with lines 1 on the lines that
    its line breaks make."""
    return vs(34) + base(parent, x, y, w, h) + text(words) + font() + bytes([1]) + i16(0) + bytes([lines])


def sound(fmt, data):
    """A sound (code 45): its format (0 wav, 1 midi, ... as in Sprite2.loadFrom) and its bytes."""
    return vs(45) + i32(fmt) + i32(len(data)) + data


def tone(note, ticks=960):
    """A MIDI file (format 0, 480 ticks a beat) that holds one note of the given number."""
    track = (b'\0\xc0\x00' + bytes([0, 0x90, note, 64, 0x80 | ticks >> 7, ticks & 127, 0x80, note, 0])
             + b'\0\xff\x2f\0')
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 480)
            + b'MTrk' + struct.pack('>I', len(track)) + track)


def shorts(values):
    """A table of shorts (code 89)."""
    return vs(89) + vs(len(values)) + b''.join(i16(v) for v in values)


def body(*objects):
    return vs(len(objects)) + b''.join(objects)


def menu(commands):
    """A list (type 132) of buttons in a content container, one button a command; a button's face
    is a list of two faces, the second lighter, that shows which button has the focus (its code
    -3, Board.showFocus)."""
    page = Page(62)
    root = page.obj()

    def faces(me):
        return page.listing(me, 0, 0, 200, 22, lambda box: [
            page.button(box, 0, 22 * k, 200, 22, 0, colour=c)
            for k, c in enumerate([(96, 96, 96), (170, 170, 210)])], 0)
    listing = page.listing(ref(root), 20, 64, 200, 216, lambda content: [
        page.button(content, 0, 24 * k, 200, 22, c, faces, code=-3) for k, c in enumerate(commands)])
    return body(container(None, 0, 0, 240, 320), listing, none(), none(),
                label(ref(0), 0, 40, 240, 12, '62'))


def screen(number):
    """A full-screen page: a container, a blank picture and the entry number as its text."""
    return body(container(None, 0, 0, 240, 320),
                image(ref(0), 0, 0, 240, 320, (40, 40, 40 + number)),
                label(ref(0), 0, 150, 240, 12, str(number)))


def game():
    """The game screen: a container, then containers for the elements the game reads by number
    (10, 20-23, 53 and 71-74); 30-32 are the empty tables of shorts that a mode keeps in its
    slots 28-30. Elements 1-9 are the layers: 1-8 lie over the board, 13 pixels a cell, 10
    wide and rows 20-39 shown inside a margin of 6 pixels, and clip it, but for 6 and 7 (LAYERS);
    9 covers the screen. 20-23 are the trail nodes of a
    hard drop (BoardRenderer.drawSprites), each clipped to its box, none until a drop sizes it,
    with three flat parts: 0 the middle, 1 the head, 2 the tail. 63 is the part table whose
    image the trail takes from 64 + the piece's kind (0-6, and 78 for kind 14 after the images
    75-77 no kind takes). Then the board's ground in layer 0, the number as its text and the
    trail's parts."""
    def element(k):
        if 30 <= k <= 32:
            return shorts([])
        if 20 <= k <= 23:
            return container(ref(0), 0, 0, 0, 0, 1)
        if k == 63:
            return clip_table(13, 13, TRAIL)
        if 64 <= k <= 70:
            return image_clip(13, 13, BLOCKS[k - 64])
        return container(ref(0), 0, 0, 240, 320)
    parts = [container(None, 0, 0, 240, 320)]
    parts += [container(ref(0), *LAYERS.get(k, (50, 22, 142, 272, 1))) for k in range(1, 9)]
    parts += [element(k) for k in range(9, 75)]
    parts += [image_clip(13, 13, BLOCKS.get(14, (150, 150, 150))) for k in range(75, 79)]
    parts += [rect(ref(1), 6, 6, 130, 260, (24, 24, 32)), label(ref(0), 0, 4, 240, 12, '70')]
    for k in range(20, 24):
        parts += [rect(ref(k), 0, 52, 13, 13, TRAIL), rect(ref(k), 0, 0, 13, 26, TRAIL), rect(ref(k), 0, 26, 13, 26, TRAIL)]
    # Elements 93 and 94 are the soft buttons (Board.resetView), labelled with texts 2 and 4 of
    # the text table, as BoardRenderer.closeList labels them: the right one opens the list
    # (-21), the left one has command 15. The 93 elements before them hold 99 objects.
    page = Page(70)
    page.count = 99

    def text_of(words):
        def made(me):
            page.obj(6)
            return label(me, 0, 6, 112, 12, words)
        return made
    parts += [page.button(ref(0), 128, 296, 112, 24, -21, text_of('2')),
              page.button(ref(0), 0, 296, 112, 24, 15, text_of('4'))]
    # Element 95 is an empty box in the board's layer, clipped, where the game's mark (slot 20)
    # hangs: the pause hides the layer above the box, the board (propagateToChildren).
    parts.append(container(ref(1), 0, 0, 0, 0, 1))
    return body(*parts)


# Layer 0 (element 1) reaches 20 pixels below the board, where mode 96 marks the holes of its
# last garbage row (y 274). Layers 5 and 6 (elements 6 and 7) show the next piece and the held
# one at their start place (columns 3-6, rows 18-19: 45 pixels in, 20 above the layer),
# unclipped, right and left of the board.
LAYERS = {1: (50, 22, 142, 286, 1), 6: (141, 60, 0, 0, 0), 7: (-45, 60, 0, 0, 0)}


# The colour of a hard drop's trail.
TRAIL = (160, 160, 200)


# The colours of the blocks: types 0-6 are the bag's shapes (the long piece, J, L, the square,
# S, T, Z), 7 the ghost (Board.refresh), 8 a garbage block; any other type is grey.
BLOCKS = {0: (0, 200, 220), 1: (40, 70, 230), 2: (240, 140, 20), 3: (230, 210, 30),
          4: (40, 200, 60), 5: (170, 60, 210), 6: (220, 40, 40), 7: (60, 60, 80),
          8: (110, 110, 110)}


def blocks():
    """The block sheet (entry 42, read by BoardRenderer.loadSprite): element t is the part table
    (code 37) of block type t, one part of 13 by 13 pixels in the type's colour."""
    return body(*[clip_table(13, 13, BLOCKS.get(t, (150, 150, 150))) for t in range(35)])


class Page:
    """The elements of an entry, its objects counted in the order they start, so that an object
    can name one read before it (ref)."""
    def __init__(self, number):
        self.number, self.count = number, 0

    def obj(self, objects=1):
        self.count += objects
        return self.count - objects

    def label(self, parent, x, y, w, h, lines=0):
        # A text (type 34) counts its text, font, key table, part table and image besides itself.
        self.obj(6)
        return label(parent, x, y, w, h, str(self.number), lines)

    def button(self, parent, x, y, w, h, command, linked=None, colour=(96, 96, 96), code=0):
        """A button (type 44) of a code (its short 1) and its linked object, by default a face
        (type 152) of its size."""
        at = self.obj()
        head = vs(44) + base(parent, x, y, w, h) + bytes([0, code & 255])
        if linked is None:
            self.obj()
            linked = rect(ref(at), 0, 0, w, h, colour)
        else:
            linked = linked(ref(at))
        return head + linked + bytes([1, 0]) + i16(command)

    def soft(self, root, x, command):
        """A soft button with its label in front."""
        return self.button(ref(root), x, 296, 112, 24, command, lambda me: self.label(me, 0, 6, 112, 12))

    def listing(self, parent, x, y, w, h, items, selected=-1):
        """A list (type 132) of the items that items(content) makes in its content container."""
        at = self.obj()
        head = vs(132) + base(parent, x, y, w, h) + bytes([1, 255]) + none() + none()
        content = self.obj()
        box = container(ref(at), 0, 0, w, h)
        made = items(ref(content))
        return (head + box + bytes([0, 0]) + i32(len(made)) + i32(len(made)) + b''.join(made)
                + i32(selected) + bytes([0]))

    def buttons(self, commands, height=44, colours=None):
        colours = colours or [(96, 96, 96)] * len(commands)
        return lambda content: [self.button(content, 0, height * k, 200, height - 4, c, colour=colours[k])
                                for k, c in enumerate(commands)]

    def scroll_box(self, parent, x, y, w, h):
        """The start of a list (type 132) with a scroll bar under its content box: the bytes and
        the content box's number."""
        at = self.obj()
        head = vs(132) + base(parent, x, y, w, h) + bytes([1, 255])
        bar = self.obj()
        fields = container(ref(at), 0, h - 12, w, 12)
        self.obj()
        fields += rect(ref(bar), 0, 0, 12, 12, (200, 200, 200))
        content = self.obj()
        return head + fields + container(ref(at), 0, 0, w, h - 12), content

    def text_list(self, parent, x, y, w, h):
        """A list that shows one text: a scroll bar with an arrow, a content box, the text."""
        head = self.scroll_box(parent, x, y, w, h)[0]
        text = self.label(None, 0, 0, w, h - 12, 1)
        return head + bytes([0, 0]) + i32(1) + i32(1) + text + i32(-1) + bytes([0])

    def texts(self, count):
        """count texts of the entry's number, as elements."""
        self.obj(count)
        return [text(str(self.number))] * count


def about():
    """The about screen (type 172): its text list, a close button and texts 5 to 8."""
    page = Page(64)
    root = page.obj()
    return body(container(None, 0, 0, 240, 320), page.text_list(ref(root), 10, 40, 220, 240),
                page.soft(root, 128, -53), none(), none(), *page.texts(4))


def dialog(number):
    """A dialog (type 49): its text list, the right and the left soft button, texts 4 to 18."""
    page = Page(number)
    root = page.obj()
    return body(container(None, 0, 0, 240, 320), page.text_list(ref(root), 10, 40, 220, 240),
                page.soft(root, 128, -53), page.soft(root, 0, -53), *page.texts(15))


def question(number):
    """A question (types 100 and 35): a list of its two buttons (elements 6, left, and 7, right),
    which the soft buttons (2 right, 3 left) are too, its text list (4) and texts 8 to 13."""
    page = Page(number)
    root = page.obj()
    left = page.count + 2
    right = left + 2
    listing = page.listing(ref(root), 20, 200, 200, 88, page.buttons([-53, -53]))
    return body(container(None, 0, 0, 240, 320), listing, ref(right), ref(left),
                page.text_list(ref(root), 10, 40, 220, 140), none(), ref(left), ref(right),
                *page.texts(6))


def options():
    """The options screen (type 161): a list of two option buttons, each showing a list of its
    two values (elements 4 and 5: off a dark face, on a green one), the buttons of the choice
    screens of the five-way setting (-8 and -9) and a button of command -39, the last (the one
    focused at first); a close button on the right."""
    page = Page(66)
    root = page.obj()
    lists = []

    def values(me):
        lists.append(page.count)
        return page.listing(me, 0, 0, 200, 40, page.buttons([0, 0], 40, [(60, 60, 60), (60, 200, 60)]), 0)

    def items(content):
        return ([page.button(content, 0, 44 * k, 200, 40, 0, values) for k in range(2)]
                + [page.button(content, 0, 44 * k, 200, 40, c) for k, c in ((2, -8), (3, -9), (4, -39))])
    listing = page.listing(ref(root), 20, 60, 200, 220, items)
    return body(container(None, 0, 0, 240, 320), listing, page.soft(root, 128, -53), none(),
                ref(lists[0]), ref(lists[1]))


def help_topics():
    """Help (type 140): a list of three topics, a close button, the text list that shows the
    chosen topic (element 4) and the topics' texts (elements 5 to 7)."""
    page = Page(63)
    root = page.obj()
    listing = page.listing(ref(root), 20, 40, 200, 128, page.buttons([0, 0, 0]))
    close = page.soft(root, 128, -53)
    shown = page.text_list(ref(root), 10, 180, 220, 100)
    return body(container(None, 0, 0, 240, 320), listing, close, none(), shown,
                text('631'), text('632'), text('633'))


def popup():
    """The popup (type 22) of the choice screens and the game (entry 1): the list it shows
    (element 0), of one flat face, that a button of code -1 places under itself when it takes
    the focus."""
    page = Page(1)
    return body(page.listing(None, 0, 0, 60, 16, page.buttons([0], 16, [(230, 200, 60)])))


def choice():
    """The choice screen (type 79): a list of the five choices (code -1: the focused one shows
    the popup under itself) in a box with a scroll bar, the right soft button (close) and the
    left one (no command); element 27 is the container that the variant of screen 18 moves the
    soft buttons' labels into."""
    page = Page(58)
    root = page.obj()
    head, content = page.scroll_box(ref(root), 20, 60, 200, 220)
    made = [page.button(ref(content), 0, 44 * k, 200, 40, c, code=-1)
            for k, c in enumerate([-80, -79, -78, -76, -74])]
    listing = (head + bytes([0, 0]) + i32(len(made)) + i32(len(made)) + b''.join(made)
               + i32(-1) + bytes([0]))
    return body(container(None, 0, 0, 240, 320), listing, page.soft(root, 128, -53),
                page.soft(root, 0, 0), *[none()] * 23, container(ref(root), 0, 296, 240, 24))


def selector():
    """Screen 22 (type 134): a list whose one item (a container) shows the label of the value,
    a close button, and the labels of the values 6 to 13 as elements 6 to 13; the label of 6,
    the first value, is shown at first."""
    page = Page(76)
    root = page.obj()
    shown = []

    def items(content):
        shown.append(page.obj())
        return [container(content, 0, 0, 200, 40)]
    listing = page.listing(ref(root), 20, 120, 200, 40, items)
    close = page.soft(root, 128, -53)
    labels = []
    for v in range(6, 14):
        page.obj(6)
        labels.append(label(ref(shown[0]) if v == 6 else None, 0, 14, 200, 12, '76' + str(v)))
    return body(container(None, 0, 0, 240, 320), listing, close, none(), none(), none(), *labels)


def stages():
    """The stage table (entry 41, read by type 155): a table of shorts for each of the 8 groups
    of the stage map, 4 stages in groups 0 to 5, 3 in group 6 (its last button is switched off)
    and 1 in group 7; a stage is its count of cells and then each cell's id and value. The cells
    of group 0 are the first-run records: mode id, best score; here modes 0 to 3 with 0."""
    groups = []
    for g in range(8):
        table = []
        for s in range(1 if g == 7 else 3 if g == 6 else 4):
            table += [1, (4 * g + s) % 14, 0]
        groups.append(shorts(table))
    return body(*groups)


def mode_select():
    """The mode-select list (type 16): a list with a scroll bar of 14 rows, off until the screen
    turns on the available ones; a row's linked object is its check, a list of two faces
    (unchecked, checked), and its face (elements 4 to 17) comes after it; a row's command (-15)
    puts its check into its mode's bit. Right soft: the menu; left soft, shown while a mode is
    checked: the save (-16)."""
    page = Page(80)
    root = page.obj()
    head, content = page.scroll_box(ref(root), 20, 40, 200, 240)

    def face(colour):
        def made(me):
            page.obj()
            return rect(me, 0, 0, 30, 30, colour)
        return made

    def check(me):
        faces = lambda box: [page.button(box, 0, 30 * k, 30, 30, 0, face(c))
                             for k, c in enumerate([(60, 60, 60), (60, 200, 60)])]
        return page.listing(me, 166, 2, 30, 30, faces, 0)

    rows, made = [], []
    for k in range(14):
        rows.append(page.count)
        row = page.button(ref(content), 0, 38 * k, 200, 34, 0, check)
        made.append(row[:-4] + bytes([0, 0]) + i16(-15))
    listing = (head + bytes([0, 0]) + i32(14) + i32(14) + b''.join(made)
               + i32(-1) + bytes([0]))
    right = page.soft(root, 128, -18)
    left = page.soft(root, 0, -16)
    faces = [rect(ref(r), 0, 0, 160, 34, (96, 96, 120 + 9 * k)) for k, r in enumerate(rows)]
    return body(container(None, 0, 0, 240, 320), listing, right, left, *faces)


def mode_list():
    """The list of type 162 (entry 81): a list of 14 rows, one a mode, a close button on the
    right, none on the left, the text list (element 4) and the text it shows (element 5)."""
    page = Page(81)
    root = page.obj()
    listing = page.listing(ref(root), 20, 40, 200, 196, page.buttons([0] * 14, 14))
    close = page.soft(root, 128, -53)
    shown = page.text_list(ref(root), 10, 240, 220, 50)
    return body(container(None, 0, 0, 240, 320), listing, close, none(), shown, text('81'))


def notice():
    """The unlock notice (type 108): its text list and a soft button back to the menu."""
    page = Page(72)
    root = page.obj()
    return body(container(None, 0, 0, 240, 320), page.text_list(ref(root), 10, 40, 220, 240),
                page.soft(root, 128, -18), none(), none())


def mode_grid():
    """The grid screen (type 33, entry 74): a list of two buttons (element 1), the second of which,
    focused, gives the keys to the grid's panel (element 11, a list with no items of its own, its
    content element 10, where the screen lays out a row for each of the 14 modes); the right soft
    button back to the menu."""
    page = Page(74)
    root = page.obj()
    listing = page.listing(ref(root), 20, 30, 200, 40, page.buttons([0, 0], 20), 0)
    soft = page.soft(root, 128, -18)
    panel = page.count
    rows = page.listing(ref(root), 10, 76, 220, 216, lambda content: [])
    return body(container(None, 0, 0, 240, 320), listing, soft, *[none()] * 6, rows,
                ref(panel + 1), ref(panel))


def grid_parts():
    """What the grid (type 127, entry 77) lays its rows out with: the fonts of a row's two labels
    (elements 0 and 1), the picture of a row's cell (2: a part table of two parts, a small square
    for off and the whole for on), the colour of a row's header (18) and the second label's text
    of each row (19 to 32)."""
    cell = (vs(37) + vs(16) + b''.join(i16(v) for v in (0, 0, 8, 8, 0, 0, 8, 8, 0, 0, 20, 20, 0, 0, 20, 20))
            + image_clip(20, 20, (60, 200, 60)))
    return body(font(), font(), cell, *[none()] * 15, shorts([60, 60, 90]),
                *[text('77' + str(k)) for k in range(14)])


def stage_map():
    """The stage map (type 175): a list of the 29 stages, one button each, and its right soft
    button back to the menu."""
    page = Page(65)
    root = page.obj()
    listing = page.listing(ref(root), 20, 40, 200, 250, page.buttons([0] * 29, 8))
    soft = page.soft(root, 128, -18)
    return body(container(None, 0, 0, 240, 320), listing, soft, none(),
                container(ref(root), 0, 0, 240, 320), container(ref(root), 0, 0, 240, 40))


def in_game_list():
    """The in-game list (type 25, entry 67): its root over the game (element 0) and the list of
    its items (1): play again (12), the options (-22) and the menu (-18)."""
    page = Page(67)
    root = page.obj()
    head, content = page.scroll_box(ref(root), 0, 0, 200, 144)
    made = page.buttons([12, -22, -18])(ref(content))
    listing = (head + bytes([0, 0]) + i32(len(made)) + i32(len(made)) + b''.join(made)
               + i32(-1) + bytes([0]))
    return body(container(None, 20, 90, 200, 144), listing)


def frame():
    """The frame of a result popup (entry 2): its root over the game (element 0) and its panel
    (element 1)."""
    return body(container(None, 0, 0, 240, 320), rect(ref(0), 20, 100, 200, 100, (50, 50, 80)))


def result(number):
    """A result popup's own entry (entries 3 to 9), laid out as a screen's: its content, over the
    game, with the entry's number as its text (element 0); the list (1, the one that popup 179
    selects) of its left button (3, again: choice 3) and its right one (2, on: choice 0)."""
    page = Page(number)
    root = page.obj()
    left = page.count + 2
    listing = page.listing(ref(root), 20, 210, 200, 76, page.buttons([3, 0], 38))
    return body(container(None, 0, 0, 240, 320), listing, ref(left + 2), ref(left),
                page.label(ref(root), 20, 140, 200, 12))


def star():
    """The star (type 80): its picture (element 0) and what it shows (element 1)."""
    return body(image_clip(16, 16, (230, 200, 40)), image(None, 0, 0, 16, 16, (230, 200, 40)))


def data(values):
    """A table of bytes (code 8)."""
    return vs(8) + i32(len(values)) + bytes(values)


def mode(parameters, first=None, second=None, numbered=None):
    """A mode's bundle (entries 23 to 36, the mode's int 14): element 0 its parameters, its ints
    24 on; elements 1 and 2 what its slots 31 and 32 take, where given; then the elements its
    setup reads by number."""
    numbered = numbered or {}
    parts = [shorts(parameters), first or none(), second or none()]
    for k in range(3, max(numbered, default=2) + 1):
        parts.append(numbered.get(k, none()))
    return body(*parts)


def marker(y):
    """A marker the mode moves: a small filled rectangle at row y."""
    return rect(None, 0, y, 12, 12, (220, 220, 60))


# The modes by their place in the text table (34, 38, ... 86): type, parameters (ints 24 on),
# slots 31 and 32, numbered elements.
MODES = [
    (61, [], None, None, {}),
    # rows 30 to 37 for the two markers, the piece colours 0 to 6 and their marker colours
    (141, [37, -1, 6, 0, -1, 30], data(range(7)), None,
     dict([(43 + k, shorts([40 * k, 200 - 20 * k, 120])) for k in range(7)]
          + [(50 + k, shorts([40 * k, 200 - 20 * k, 160])) for k in range(7)])),
    # blocks in rows 32 to 39, six of them; the column markers
    (9, [39, 0, 32, 6], marker(6), marker(6), {}),
    # blocks in rows 32 to 39, five; three steps of 10
    (1, [39, 0, 0, 10, 5, 0, 32], None, None,
     {40: shorts([0, 0, 12, 12, 0, 0, 12, 0]), 41: clip_table(12, 12)}),
    # the picture of its picker (type 83): entry 43
    (153, [43], None, None, {}),
    # five steps of 20, five milestones up to 40
    (52, [0, 0, 0, 20, 0, 40], None, None, {}),
    # blocks in rows 30 to 36, four, one a column
    (168, [36, 0, 4, 30], None, None, {}),
    # the marker row 30
    (177, [0, 0, 0, 30], marker(0), None, {}),
    # three piece kinds; two signs and their pictures
    (69, [2], None, None,
     {30: rect(None, 0, 0, 24, 24, (200, 60, 60)), 31: rect(None, 216, 0, 24, 24, (60, 60, 200)),
      32: clip_table(24, 24), 33: clip_table(24, 24),
      34: image_clip(24, 24, (200, 60, 60)), 35: image_clip(24, 24, (60, 200, 60)),
      36: image_clip(24, 24, (60, 60, 200)), 37: image_clip(24, 24, (200, 200, 60))}),
    # rows above 20 go every 5 pieces; a panel of 12 rows, with the four trail parts of the other
    # modes (int 26, getTag)
    (118, [5, 12, 4, 0, 0, 0], None, None, {}),
    # the picture of its picker, entry 43; a marker
    (71, [43], None, marker(0), {}),
    # two overlays
    (102, [], None, None,
     {25: rect(None, 0, 0, 240, 12, (60, 60, 60)), 26: rect(None, 0, 308, 240, 12, (60, 60, 60))}),
    # blocks in rows 34 to 39, four stacks of three
    (26, [39, 0, 0, 0, 0, 2, 34, 4], None, None, {}),
    # garbage rows: 1 or 2 holes, 5 rows; the two patterns of the hole markers and their part
    # table, a bar of 13 by 6
    (96, [2, 1, 5, 0], None, None,
     {35: shorts([0, 0, 0, 0]), 36: shorts([0, 0, 0, 0]),
      37: clip_table(13, 6, (240, 120, 40))}),
]

# entry -> (index positions, body)
ENTRIES = {
    56: (range(152, 157), body(container(None, 0, 0, 240, 320), none(), none(),
                               rect(ref(0), 0, 0, 240, 320, (0, 0, 0)))),
    57: (range(157, 162), screen(57)),
    55: (range(147, 152), screen(55)),
    # Play, the options, help, about; then the screens that no code opens: dialogs -98 and -99,
    # the questions -25, -26 and -14, the notice of code 23, dialog -96 by codes 24 and 25, the
    # grid of code 26, the mode-select list (-13) and the list of type 162 (-12)
    62: (range(182, 187), menu([19, -22, -23, -24, -98, -99, -25, -26, -14, 23, 24, 25, 26, -13, -12])),
    70: ([70], game()),
    64: (range(192, 197), about()),
    58: (range(162, 167), choice()),
    63: (range(187, 192), help_topics()),
    66: (range(202, 207), options()),
    68: (range(212, 217), dialog(68)),
    69: (range(217, 222), question(69)),
    73: (range(232, 237), question(73)),
    71: ([222], body(shorts([]), shorts([]))),
    76: (range(247, 252), selector()),
    84: ([282], body(*[text(str(i)) for i in range(130)])),
    60: ([172], body(container(None, 184, 4, 56, 12), label(ref(0), 0, 0, 56, 12, '60'))),
    61: ([177], body(container(None, 0, 150, 240, 12), shorts([3, 2, 1]), label(ref(0), 0, 0, 240, 12, '61'))),
    41: ([41], stages()),
    42: ([42], blocks()),
    80: (range(267, 272), mode_select()),
    81: (range(272, 277), mode_list()),
    72: (range(227, 232), notice()),
    74: (range(237, 242), mode_grid()),
    77: ([252], grid_parts()),
    65: (range(197, 202), stage_map()),
    75: ([242], star()),
    2: (range(87, 92), frame()),
    1: ([1], popup()),
    67: (range(207, 212), in_game_list()),
    **{k: (range(82 + 5 * k, 87 + 5 * k), result(k)) for k in range(3, 10)},
    **{23 + k: ([23 + k], mode(*m[1:])) for k, m in enumerate(MODES)},
    # the pictures the modes 1, 26 and 118 share: a table of shorts and three part tables
    40: ([142], body(shorts([0, 0, 12, 12, 0, 0, 12, 0]), clip_table(12, 12), clip_table(12, 12),
                     clip_table(12, 12))),
    # the picture a picker (type 83) shows behind the board, by its id 43 (index position 0)
    43: ([0], body(rect(None, 6, 6, 130, 260, (30, 30, 50)))),
    # the cell offsets that a row drawn again uses, and the counts of mode 26
    39: ([137], body(shorts([0, 0, 0, 0]), shorts([0, 1, 2, 3]))),
    11: ([11], body(sound(1, tone(69)))),
    12: ([12], body(sound(1, tone(64)))),
}


def build():
    empty = vs(0)
    offsets = [None] * COUNT
    data = b''
    start = 8 + 2 + 4 * COUNT
    empty_at = start
    data += empty
    for entry, (positions, content) in sorted(ENTRIES.items()):
        at = start + len(data)
        data += content
        for p in positions:
            offsets[p] = at
    offsets = [empty_at if o is None else o for o in offsets]
    return i32(0) + i32(0x7FFFFFFF) + i16(COUNT) + b''.join(i32(o) for o in offsets) + data


if __name__ == '__main__':
    here = os.path.dirname(os.path.abspath(__file__))
    with open(os.path.join(here, '..', 'src', 'main', 'resources', 'gamelib0'), 'wb') as f:
        f.write(build())
