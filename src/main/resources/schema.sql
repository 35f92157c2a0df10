-- Tables read by SwingDemo30. Load with: psql -h localhost -U postgres -d pippo -f src/main/resources/schema.sql
DROP TABLE IF EXISTS utenti2;
DROP TABLE IF EXISTS tipoutente;

CREATE TABLE tipoutente (
    id integer PRIMARY KEY,
    nometipo varchar(50)
);

-- codtipoutente is the index of the type in the window's combo (0 = blank, 1 = tipoutente id 1, ...)
CREATE TABLE utenti2 (
    id integer PRIMARY KEY,
    nome varchar(100),
    email varchar(100),
    tipoutente varchar(100),
    codtipoutente integer
);

INSERT INTO tipoutente (id, nometipo) VALUES
    (1, 'Amministratore'),
    (2, 'Utente'),
    (3, 'Ospite');

INSERT INTO utenti2 (id, nome, email, tipoutente, codtipoutente) VALUES
    (1, 'Mario', 'mario.rossi@example.it', 'Rossi', 1),
    (2, 'Sara', 'sara.neri@example.it', 'Neri', 2),
    (3, 'Luca', 'luca.bianchi@example.it', 'Bianchi', 2),
    (4, 'Anna', 'anna.verdi@example.it', 'Verdi', 3);
