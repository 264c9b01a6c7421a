-- The bundled drug database: schema and SAMPLE DATA for running the app and its tests.
-- The drugs, doses and references below are made-up samples, not clinical guidance.
-- The build turns this file into assets/VetDrugIndex.sqlite with sqlite3.
BEGIN;

CREATE TABLE meta (status TEXT, userID INTEGER, epoch TEXT, version TEXT);
CREATE TABLE user (id INTEGER PRIMARY KEY, username TEXT, email TEXT, firstName TEXT, lastName TEXT,
  phone TEXT, joined TEXT, isActive INTEGER);
CREATE TABLE authorized_device (udid TEXT PRIMARY KEY, model TEXT, name TEXT, softwareVersion TEXT,
  vdiVersion TEXT, lastModified INTEGER, isAuthorized INTEGER, isDeleted INTEGER DEFAULT 0,
  userID INTEGER, syncStatus INTEGER DEFAULT 0);
CREATE TABLE drug (id INTEGER PRIMARY KEY, name TEXT, targetSerumLevels TEXT, adverseEffects TEXT,
  interactions TEXT, contraindications TEXT, reversalAgent TEXT, teratogenicity TEXT, notes TEXT,
  formulationSpecies TEXT);
CREATE TABLE brand (id INTEGER PRIMARY KEY, name TEXT, isVetUSBrand INTEGER DEFAULT 0,
  isVetUKBrand INTEGER DEFAULT 0, isVetCABrand INTEGER DEFAULT 0, isHumanUSBrand INTEGER DEFAULT 0,
  isHumanUKBrand INTEGER DEFAULT 0, isHumanCABrand INTEGER DEFAULT 0, isRegisteredTrademark INTEGER DEFAULT 0);
CREATE TABLE drug_synonym (id INTEGER PRIMARY KEY, drugID INTEGER, name TEXT);
CREATE TABLE species (id INTEGER PRIMARY KEY, name TEXT, latinName TEXT, adjective TEXT);
CREATE TABLE format (id INTEGER PRIMARY KEY, abbreviation TEXT, name TEXT);
CREATE TABLE unit (id INTEGER PRIMARY KEY, name TEXT);
CREATE TABLE available_formulation (id INTEGER PRIMARY KEY, drugID INTEGER, formatID INTEGER,
  concentrations TEXT, unitID INTEGER, notes TEXT);
CREATE TABLE dosage (id INTEGER PRIMARY KEY, treatmentID INTEGER, route TEXT, label TEXT, pretreatment TEXT,
  quantity1 TEXT, quantity2 TEXT, unitID INTEGER, interval TEXT, duration TEXT, administrationNotes TEXT,
  displayOrder INTEGER);
CREATE TABLE precaution_reference (id INTEGER PRIMARY KEY, drugID INTEGER, title TEXT, pubMedID INTEGER,
  url TEXT, ebm INTEGER);
CREATE TABLE pearl (id INTEGER PRIMARY KEY, drugID INTEGER, notes TEXT, displayOrder INTEGER);
CREATE TABLE pearl_reference (id INTEGER PRIMARY KEY, pearlID INTEGER, title TEXT, pubMedID INTEGER,
  url TEXT, ebm INTEGER, displayOrder INTEGER);
CREATE TABLE soundalike (id INTEGER PRIMARY KEY, drugID INTEGER, word TEXT, notes TEXT);
CREATE TABLE therapeutic_reference (id INTEGER PRIMARY KEY, drugID INTEGER, title TEXT, pubMedID INTEGER,
  url TEXT, ebm INTEGER);
CREATE TABLE treatment (id INTEGER PRIMARY KEY, drugID INTEGER, indication TEXT, isContraindicated INTEGER,
  expectedEffects TEXT, commonCombinations TEXT, displayOrder INTEGER);
CREATE TABLE treatment_species (treatmentID INTEGER, speciesID INTEGER);
CREATE TABLE treatment_reference (id INTEGER PRIMARY KEY, treatmentID INTEGER, title TEXT, pubMedID INTEGER,
  url TEXT, ebm INTEGER);
CREATE TABLE category (id INTEGER PRIMARY KEY, name TEXT);
CREATE TABLE drug_brand (brandID INTEGER, drugID INTEGER);
CREATE TABLE drug_category (categoryID INTEGER, drugID INTEGER);
CREATE TABLE calculator (id INTEGER PRIMARY KEY, name TEXT);
CREATE TABLE dosage_calculator (dosageID INTEGER, calculatorID INTEGER);

-- Drawer list: drugs (type 1), synonyms (type 2) and brands (type 0), ordered by name so that
-- each first letter forms one group. A brand row has no drugID; brandDrugIDs lists its drugs.
CREATE VIEW view_drug_list AS
  SELECT displayName, drugID, drugName, brandID, brandName, brandDrugIDs, synonymID, synonymName, type, isVisible FROM (
    SELECT name AS displayName, id AS drugID, name AS drugName, NULL AS brandID, NULL AS brandName,
      NULL AS brandDrugIDs, NULL AS synonymID, NULL AS synonymName, '1' AS type, 1 AS isVisible FROM drug
    UNION ALL
    SELECT s.name, s.drugID, d.name, NULL, NULL, NULL, s.id, s.name, '2', 1
      FROM drug_synonym s JOIN drug d ON d.id = s.drugID
    UNION ALL
    SELECT b.name, NULL, CASE WHEN COUNT(*) = 1 THEN MIN(d.name) END, b.id, b.name,
      group_concat(db.drugID, ','), NULL, NULL, '0', 1
      FROM brand b JOIN drug_brand db ON db.brandID = b.id JOIN drug d ON d.id = db.drugID GROUP BY b.id)
  ORDER BY displayName COLLATE NOCASE;

CREATE VIEW view_treatment AS
  SELECT t.id, t.indication, group_concat(s.name, ', ') AS speciesName, t.isContraindicated,
    t.expectedEffects, t.commonCombinations, t.drugID, t.displayOrder
  FROM treatment t LEFT JOIN treatment_species ts ON ts.treatmentID = t.id
    LEFT JOIN species s ON s.id = ts.speciesID
  GROUP BY t.id;

CREATE VIEW view_drug_brand_synonym AS
  SELECT b.name AS name, db.drugID AS drugID FROM brand b JOIN drug_brand db ON db.brandID = b.id
  UNION ALL
  SELECT name, drugID FROM drug_synonym;

CREATE VIEW view_drug_category AS
  SELECT dc.drugID AS drugID, c.name AS categoryName FROM drug_category dc JOIN category c ON c.id = dc.categoryID;

CREATE VIEW view_available_formulation AS
  SELECT af.drugID AS drugID, d.formulationSpecies AS formulationSpecies, f.name AS formatName,
    f.abbreviation AS abbreviation, af.concentrations AS concentrations, u.name AS unitName,
    af.notes AS availableFormulationNotes
  FROM available_formulation af JOIN drug d ON d.id = af.drugID
    LEFT JOIN format f ON f.id = af.formatID LEFT JOIN unit u ON u.id = af.unitID;

CREATE VIEW view_dosage AS
  SELECT ds.*, u.name AS unitName,
    (SELECT group_concat(c.name, ',') FROM dosage_calculator dc JOIN calculator c ON c.id = dc.calculatorID
      WHERE dc.dosageID = ds.id) AS calcTypes
  FROM dosage ds LEFT JOIN unit u ON u.id = ds.unitID;

-- ---------------------------------------------------------------- sample data
INSERT INTO meta VALUES ('current', NULL, '1700000000', '1');
INSERT INTO calculator VALUES (1, 'Basic Calculator'), (2, 'CRI Calculator');
INSERT INTO species VALUES (1, 'Dog', 'Canis familiaris', 'canine'), (2, 'Cat', 'Felis catus', 'feline');
INSERT INTO category VALUES (1, 'NSAID'), (2, 'Sedative'), (3, 'Antiemetic'), (4, 'Antineoplastic'), (5, 'Anesthetic');
INSERT INTO unit VALUES (1, 'mg/kg'), (2, 'µg/kg/min'), (3, 'µg/kg/h'), (4, 'mg/mL'), (5, 'mg');
INSERT INTO format VALUES (1, 'inj', 'Injection'), (2, 'tab', 'Tablet'), (3, 'susp', 'Oral suspension');

INSERT INTO drug (id, name, targetSerumLevels, adverseEffects, interactions, contraindications, reversalAgent,
    teratogenicity, formulationSpecies) VALUES
  (1, 'Acepromazine', NULL, 'Hypotension
Sedation longer than expected', 'Other sedatives add to its effect', 'Hypovolemia', NULL, NULL, NULL),
  (2, 'Carprofen', NULL, 'Vomiting
Diarrhea', 'Corticosteroids
Other NSAIDs', 'Bleeding disorders', NULL, NULL, 'dog'),
  (3, 'Dexmedetomidine', NULL, 'Bradycardia', 'Opioids deepen sedation', 'Heart disease', 'Atipamezole',
   'Not studied in pregnancy', 'dog, cat'),
  (4, 'Ketamine', NULL, 'Muscle rigidity', NULL, 'Raised intracranial pressure', NULL, NULL, NULL),
  (5, 'Maropitant', NULL, 'Pain at the injection site', NULL, NULL, NULL, NULL, NULL),
  (6, 'Meloxicam', 'Not monitored routinely', 'Vomiting
Gastrointestinal ulceration
Kidney injury', 'Corticosteroids
Other NSAIDs
ACE inhibitors', 'Dehydration
Kidney disease
Gastrointestinal ulceration', NULL, 'Avoid in pregnant and lactating animals', 'dog, cat'),
  (7, '5-Fluorouracil', NULL, 'Bone marrow suppression', NULL, 'Cats: fatal neurotoxicity', NULL, NULL, NULL),
  (200, 'Zonisamide', NULL, NULL, NULL, NULL, NULL, NULL, NULL);

INSERT INTO drug_synonym VALUES (1, 1, 'ACP'), (2, 4, 'Kétamine'), (3, 7, 'Fluorouracil'), (4, 6, 'Meloxicamum');
INSERT INTO drug_category VALUES (1, 2), (1, 6), (2, 1), (2, 3), (3, 5), (4, 7), (5, 4);

INSERT INTO brand (id, name, isVetUSBrand, isVetUKBrand, isVetCABrand, isHumanUSBrand, isHumanUKBrand, isHumanCABrand) VALUES
  (1, 'Metacam', 1, 1, 1, 0, 0, 0),
  (2, 'Mobic', 0, 0, 0, 1, 1, 0),
  (3, 'Meloxidyl', 1, 0, 0, 1, 0, 0),
  (4, 'Rimadyl', 1, 1, 1, 0, 0, 0),
  (5, 'Dexdomitor', 1, 1, 1, 0, 0, 0),
  (6, 'Cerenia', 1, 1, 1, 0, 0, 0),
  (7, 'Efudex', 0, 0, 0, 1, 0, 1),
  (8, 'Sedacalm', 1, 0, 0, 0, 0, 0);
INSERT INTO drug_brand VALUES (1, 6), (2, 6), (3, 6), (4, 2), (5, 3), (6, 5), (7, 7), (8, 1), (8, 3);

INSERT INTO soundalike VALUES (1, 6, 'Metoclopramide', 'An antiemetic, not an NSAID'), (2, 6, 'Methocarbamol', NULL);
INSERT INTO available_formulation VALUES
  (1, 6, 1, '5', 4, NULL),
  (2, 6, 3, '0.5;1.5', 4, 'Honey flavoured'),
  (3, 2, 2, '25;75;100', 5, 'Scored');

INSERT INTO therapeutic_reference VALUES
  (1, 6, 'Sample study of meloxicam in dogs', 10000001, NULL, 2),
  (2, 6, NULL, NULL, 'https://example.org/meloxicam-note', 4);
INSERT INTO precaution_reference VALUES
  (1, 6, 'Sample report of NSAID adverse effects', 10000002, NULL, 3),
  (2, 6, NULL, 10000003, NULL, 4);

INSERT INTO pearl VALUES
  (1, 6, 'Give with food.', 1),
  (2, 6, 'Use the lowest dose that works.', 2),
  (3, 6, 'Check kidney values before long courses.', 3),
  (4, 3, 'Reverse with atipamezole when needed.', 1);
INSERT INTO pearl_reference VALUES
  (1, 2, 'Sample dose-finding study', 10000004, NULL, 2, 1),
  (2, 3, 'Sample kidney study', 10000005, NULL, 3, 1),
  (3, 3, NULL, NULL, 'https://example.org/kidney-guide', 5, 2);

INSERT INTO treatment VALUES
  (1, 6, 'Osteoarthritis pain', 0, 'Less lameness within 1 week
Better mobility', 'Gabapentin
Weight loss', 1),
  (2, 6, 'Postoperative pain', 0, 'Pain relief for 24 h', NULL, 2),
  (3, 6, 'Chronic kidney disease', 1, NULL, NULL, 3),
  (4, 4, 'Analgesia during surgery', 0, 'Less need for inhalant', 'Lidocaine', 1),
  (5, 3, 'Sedation', 0, 'Sedation within 15 min', NULL, 1),
  (6, 5, 'Acute vomiting', 0, 'Vomiting stops within 1 h', NULL, 1),
  (7, 2, 'Osteoarthritis pain', 0, NULL, NULL, 1),
  (8, 1, 'Premedication', 0, NULL, NULL, 1);
INSERT INTO treatment_species VALUES (1, 1), (2, 1), (2, 2), (3, 2), (4, 1), (5, 1), (5, 2), (6, 1), (7, 1), (8, 1), (8, 2);
INSERT INTO treatment_reference VALUES
  (1, 1, 'Sample level 1 review', 10000011, NULL, 1),
  (2, 1, 'Sample level 2 trial', 10000012, NULL, 2),
  (3, 1, 'Sample level 3 cohort', NULL, 'https://example.org/cohort', 3),
  (4, 1, NULL, 10000014, NULL, 4),
  (5, 1, NULL, NULL, 'https://example.org/opinion', 5),
  (6, 4, 'Sample CRI study', 10000015, NULL, 3);

INSERT INTO dosage (id, treatmentID, route, label, pretreatment, quantity1, quantity2, unitID, interval, duration,
    administrationNotes, displayOrder) VALUES
  (1, 1, 'PO', 'Day 1', 'Check kidney values', '0.2', NULL, 1, 'once', NULL, NULL, 1),
  (2, 1, 'PO', 'Then', NULL, '0.1', NULL, 1, 'q24h', 'As long as needed', 'Give with food', 2),
  (3, 1, 'SC', NULL, NULL, '0.1', '0.2', 1, 'q24h', NULL, NULL, 3),
  (4, 1, 'IV', 'Hospital', NULL, '0.1', NULL, 1, 'once', NULL, NULL, 4),
  (5, 2, 'SC', NULL, NULL, '0.2', NULL, 1, 'once', '1 day', NULL, 1),
  (6, 3, 'PO', NULL, NULL, '0.05', NULL, 1, 'q24h', NULL, NULL, 1),
  (7, 4, 'IV', 'Loading', NULL, '0.5', NULL, 1, 'once', NULL, NULL, 1),
  (8, 4, 'IV', 'CRI', NULL, '2', '10', 2, 'CRI', 'During surgery', NULL, 2),
  (9, 5, 'IV', 'CRI', NULL, '1', '2', 3, 'CRI', NULL, NULL, 1),
  (10, 6, 'SC', NULL, NULL, '1', NULL, 1, 'q24h', '5 days', NULL, 1),
  (11, 7, 'PO', NULL, NULL, '4.4', NULL, 1, 'q24h', NULL, NULL, 1),
  (12, 8, 'IM', NULL, NULL, '0.02', '0.05', 1, 'once', NULL, NULL, 1);
INSERT INTO dosage_calculator VALUES (1, 1), (2, 1), (3, 1), (5, 1), (7, 1), (8, 2), (9, 2), (10, 1), (11, 1), (12, 1);

COMMIT;
