-- Data of the caller-info server stand-in (callerinfo.py): numbers with their rank (opinia, 1 to 10),
-- reviews (op: 1 positive, 2 neutral, 3 annoying, 4 dangerous) and dialling prefixes (k1 k2 k3).
CREATE TABLE numbers (num TEXT PRIMARY KEY, opinia TEXT);
CREATE TABLE reviews (id INTEGER PRIMARY KEY AUTOINCREMENT, num TEXT NOT NULL, op TEXT NOT NULL, txt TEXT NOT NULL);
CREATE TABLE codes (k1 TEXT NOT NULL, k2 TEXT NOT NULL, k3 TEXT NOT NULL, miasto TEXT NOT NULL, kraj TEXT NOT NULL);

INSERT INTO numbers VALUES ('441134960000', '2'), ('48225550123', '9'), ('999000111', '6');
INSERT INTO reviews (num, op, txt) VALUES
    ('441134960000', '3', 'Calls every evening'),
    ('441134960000', '4', 'Asked for my card number'),
    ('48225550123', '1', 'Parcel delivery');
INSERT INTO codes VALUES
    ('44', '', '', 'United Kingdom', 'UK'),
    ('44', '113', '', 'Leeds', 'UK'),
    ('48', '22', '', 'Warszawa', 'Polska');
